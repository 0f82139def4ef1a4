/*
 * Fetches one image into memory from a URL accepted by isToutiaoImageUrl, sending the caller's
 * user agent and a fixed referer. The fetch raises ApiException for any status other than 200, for
 * a declared or streamed size over 20 MiB, or for an empty body. Once the connection is opened, it
 * is disconnected in every case.
 */
package com.mivatec.android

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun fetchToutiaoImageBody(imageUrl: String, sourceUserAgent: String): ByteArray {
    require(isToutiaoImageUrl(imageUrl))
    val connection = URL(imageUrl).openConnection() as HttpURLConnection
    return try {
        // With redirects off, a 3xx response comes back as its own status and is rejected by the
        // 200 check instead of being followed.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("Accept", "image/webp,image/png,image/jpeg,image/gif,*/*;q=0.2")
        connection.setRequestProperty("User-Agent", sourceUserAgent)
        connection.setRequestProperty("Referer", "https://m.toutiao.com/")
        if (connection.responseCode != 200) throw ApiException(connection.responseCode, "配图暂不可读取")
        val maximum = 20 * 1024 * 1024
        // An unknown length (-1) passes this check, so the read loop enforces the cap on the bytes
        // actually received.
        if (connection.contentLengthLong > maximum) throw ApiException(413, "配图过大")
        val output = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Checked before writing, so the buffer never holds more than 20,971,520 bytes.
                if (output.size() + read > maximum) throw ApiException(413, "配图过大")
                output.write(buffer, 0, read)
            }
        }
        val bytes = output.toByteArray()
        if (bytes.isEmpty()) throw ApiException(422, "配图为空")
        bytes
    } finally {
        connection.disconnect()
    }
}
