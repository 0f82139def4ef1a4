/*
 * Turns a JSON status into an optional about video. parseAboutVideo returns null when the state is
 * "unavailable" and accepts only "ready". For a ready state, the video must be MP4 and its URL
 * must pass trustedAboutVideoUrl. It then pairs the URL with a cleaned-up title.
 */
package com.mivatec.android

import java.net.URI
import org.json.JSONException
import org.json.JSONObject

const val ABOUT_EASTER_EGG_PATH = "/easter-eggs/about-mivatec"
const val ABOUT_EASTER_EGG_ERROR = "彩蛋暂时无法打开，请稍后再试"
// Accepts only plain HTTPS .mp4 links under /easter-eggs/ on the known hosts.
fun trustedAboutVideoUrl(value: String): Boolean = runCatching {
    // Malformed URIs throw here, and runCatching turns that into false.
    val uri = URI(value)
    uri.scheme == "https" && (uri.port == -1 || uri.port == 443) && uri.rawUserInfo == null && uri.rawFragment == null &&
        uri.host in setOf("www.sample-reader.example", "assets.sample-reader.example") &&
        uri.rawPath.startsWith("/easter-eggs/") && uri.rawPath.matches(Regex("""/easter-eggs/[A-Za-z0-9_/-]+\.mp4""")) &&
        !uri.rawPath.contains("//") && value.length <= 4096
}.getOrDefault(false)
@Throws(JSONException::class)
fun parseAboutVideo(json: JSONObject): AboutVideo? {
    val state = json.getString("state")
    if (state == "unavailable") return null
    // Any other state throws IllegalArgumentException rather than JSONException.
    require(state == "ready") { "Unknown about video state" }
    val video = json.getJSONObject("video")
    val url = video.getString("url")
    require(video.getString("mime_type") == "video/mp4" && trustedAboutVideoUrl(url))
    // A missing title, a blank one or the literal text "null" falls back to the default, and
    // longer titles are cut to 80 characters.
    val title = json.optString("title").trim().takeIf { it.isNotEmpty() && it != "null" }?.take(80) ?: "关于 Sample Reader"
    return AboutVideo(title, url)
}
