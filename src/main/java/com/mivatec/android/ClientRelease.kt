/*
 * Describes one published build: number, version, notes and download URL.
 */
package com.mivatec.android

data class ClientRelease(val build: Long, val version: String, val notes: String, val downloadUrl: String)
