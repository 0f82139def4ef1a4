package com.mivatec.android

import java.net.URI
import org.json.JSONArray

/**
 * An image as displayed in a rendered article: the URL that is shown, plus the other URLs
 * that refer to the same image.
 */
data class RenderedArticleImage(
    val displayedUrl: String, val aliases: List<String>
)

/**
 * Reads the images reported by a capture script. Only https URLs are kept, and an image without
 * an https displayed URL is dropped.
 */
internal fun renderedArticleImages(array: JSONArray?): List<RenderedArticleImage> {
    if (array == null) return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val image = array.optJSONObject(index) ?: return@mapNotNull null
        val displayed = image.optString("displayed_url").takeIf(::isRenderedHttpsUrl) ?: return@mapNotNull null
        val aliases = image.optJSONArray("aliases")
            ?.let { list -> (0 until list.length()).map { list.optString(it) } }
            .orEmpty()
            .filter(::isRenderedHttpsUrl)
            .distinct()
        RenderedArticleImage(displayed, aliases)
    }
}

private fun isRenderedHttpsUrl(value: String): Boolean =
    runCatching { URI(value).let { it.scheme == "https" && it.host != null } }.getOrDefault(false)
