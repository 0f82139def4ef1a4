/*
 * Uploads a captured page as one binary POST: a four-byte length, JSON metadata holding the page
 * URL, then the HTML. Returns the server's state, hash and unchanged flag.
 */
package com.mivatec.android

import org.json.JSONObject

internal suspend fun MivatecApi.capturePageBody(url: String, html: String, id: String): PageCaptureResult {
    val metadata = JSONObject().put("page_url", url).toString().encodeToByteArray()
    val content = html.encodeToByteArray()
    // The limit is 5,242,880 bytes of UTF-8 HTML, and it is checked before any connection is
    // opened.
    if (content.size > 5 * 1024 * 1024)
        throw ApiException(413, "手机提取的页面过大，仍可阅读原网页")
    return connection("/api/v1/mobile/items/${enc(id)}/capture-page", "POST", "application/octet-stream")
        .run {
            try {
                doOutput = true
                outputStream.use { stream ->
                    // Big-endian length of the metadata block, then metadata, then the page body.
                    stream.write(byteArrayOf((metadata.size shr 24).toByte(),
                        (metadata.size shr 16).toByte(), (metadata.size shr 8).toByte(), metadata.size.toByte()))
                    // For 300 bytes of metadata, the length prefix is 0, 0, 1, 44.
                    stream.write(metadata)
                    stream.write(content)
                }
                val result = JSONObject(read(this).decodeToString())
                val sha = result.optString("input_sha256")
                PageCaptureResult(result.optString("state"),
                    sha.takeIf(String::isNotBlank)?.takeUnless { it == "null" },
                    result.optBoolean("unchanged"))
            } finally {
                disconnect()
            }
        }
}
