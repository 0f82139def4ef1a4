/*
 * Pairs a resolved URL with a fallback flag that defaults to false.
 */
package com.mivatec.android

data class ShareResolution(val url: String, val fallback: Boolean = false)
