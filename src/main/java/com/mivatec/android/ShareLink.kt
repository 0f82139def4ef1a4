/*
 * Holds a shared text's extracted link, if one was found, the text left around it as title, and
 * the full trimmed text.
 */
package com.mivatec.android

data class ShareLink(
    val url: String?,
    val title: String,
    val text: String,
)
