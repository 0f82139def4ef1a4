/*
 * Video title and URL that AboutEasterEggState exposes once a fetch parses.
 */
package com.mivatec.android

data class AboutVideo(
    val title: String,
    val url: String,
)
