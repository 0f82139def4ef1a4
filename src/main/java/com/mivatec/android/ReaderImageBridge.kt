/*
 * Checks whether URLs are https article pages or image links on the site's own hosts, and lists
 * image URLs in a reader document that have no asset id. Any URI parse error makes a check return
 * false instead of throwing. The scan covers top-level blocks and the runs inside table cells
 * only.
 */
package com.mivatec.android

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole path must match: a single article segment of 15 to 25 digits, with an optional
 * trailing slash.
 */
private val TOUTIAO_ARTICLE_PATH = Regex("/article/[0-9]{15,25}/?")

fun isToutiaoArticle(value: String): Boolean = runCatching {
    val uri = URI(value)
    uri.scheme == "https" &&
        uri.host?.lowercase() in setOf("toutiao.com", "www.toutiao.com", "m.toutiao.com") &&
        TOUTIAO_ARTICLE_PATH.matches(uri.path ?: "")
}.getOrDefault(false)

fun isToutiaoImageUrl(value: String): Boolean = runCatching {
    val uri = URI(value)
    val host = uri.host?.lowercase() ?: ""
    // A host is accepted if it equals a listed name or ends with a dot plus that name, so the dot
    // prevents partial-suffix matches.
    uri.scheme == "https" && uri.userInfo == null && uri.port in setOf(-1, 443) && listOf(
        "toutiaoimg.com",
        "toutiaostatic.com",
    ).any { host == it || host.endsWith(".$it") }
}.getOrDefault(false)

fun sameToutiaoImageResource(left: String, right: String): Boolean = runCatching {
    if (!isToutiaoImageUrl(left) || !isToutiaoImageUrl(right)) return false
    val first = URI(left)
    val second = URI(right)
    // Only the paths are compared, so query strings and different accepted hosts can still count
    // as the same image.
    first.path == second.path && first.path.length > 12
}.getOrDefault(false)

fun missingReaderImageUrls(reader: JSONObject): Set<String> {
    val missing = linkedSetOf<String>()
    val blocks = reader.optJSONArray("blocks") ?: return missing
    fun inspect(node: JSONObject?) {
        if (node?.optString("tag") != "img") return
        val url = node.optString("src")
        val id = node.optString("asset_id")
        // An id that is the literal "null" also counts as missing. The linked set keeps the
        // first-seen order and drops repeated URLs.
        if (url.isNotBlank() && (id.isBlank() || id == "null")) missing += url
    }
    for (index in 0 until blocks.length()) {
        val block = blocks.optJSONObject(index) ?: continue
        inspect(block)
        if (block.optString("tag") != "table") continue
        val rows = block.optJSONArray("rows") ?: continue
        for (rowIndex in 0 until rows.length()) {
            val cells = rows.optJSONArray(rowIndex) ?: continue
            for (cellIndex in 0 until cells.length()) {
                val inlines = cells.optJSONObject(cellIndex)?.optJSONArray("runs") ?: continue
                for (inlineIndex in 0 until inlines.length()) inspect(inlines.optJSONObject(inlineIndex))
            }
        }
    }
    return missing
}
