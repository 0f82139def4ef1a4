package com.mivatec.android

/**
 * An image as displayed in a rendered article: the URL that is shown, plus the other URLs
 * that refer to the same image.
 */
data class RenderedArticleImage(
    val displayedUrl: String, val aliases: List<String>
)
