/*
 * An incoming shared item with an id, its text and a nullable source name.
 */
package com.mivatec.android

data class IncomingShare(val id: String, val text: String, val sourceName: String?)
