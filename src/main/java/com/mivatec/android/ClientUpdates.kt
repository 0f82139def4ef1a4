/*
 * Builds the preview-channel update-check address, decides whether a download link is acceptable,
 * and performs a bounded GET for the check. A caller passes the result of updateCheckUrl to
 * requestUpdate, which returns the status and, only for 200, the UTF-8 body.
 */
package com.mivatec.android

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

const val UPDATE_UNAVAILABLE = "暂时无法检查，请稍后重试"

fun updateCheckUrl(build: Long): String {
    // Build numbers outside 1..Int.MAX_VALUE throw IllegalArgumentException.
    require(build in 1L..2_147_483_647L)
    return BuildConfig.UPDATE_ORIGIN + "/api/v1/client-updates/android" +
        "?channel=preview&current_build=$build"
}

/**
 * Any exception, such as one from parsing a malformed URI, yields false.
 */
fun trustedUpdateDownload(value: String): Boolean = runCatching {
    val uri = URI(value)
    val legacy = uri.host in setOf("www.vendor.example", "vendor.example") &&
        uri.path.startsWith("/downloads/") && uri.path.substringAfter("/downloads/").isNotBlank()
    val custom = uri.host == "client-download.vendor.example" &&
        Regex("/android/preview/[1-9][0-9]*/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk").matches(uri.rawPath)
    // Requires HTTPS on the default port with no user info, query or fragment, and a path that
    // normalization leaves unchanged.
    uri.scheme == "https" && (legacy || custom) && uri.userInfo == null && uri.port in setOf(-1, 443) &&
        uri.rawQuery == null && uri.fragment == null && uri.normalize().path == uri.path &&
        uri.path.split('/').none { it in setOf(".", "..") || '\\' in it }
}.getOrDefault(false)

internal fun requestUpdate(address: String): UpdateResponse {
    val connection = URL(address).openConnection() as HttpURLConnection
    return try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 3_000
        connection.readTimeout = 5_000
        // With redirects off, a 3xx status is returned as non-200 with an empty body.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK) return UpdateResponse(status, "")
        connection.inputStream.use { input ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(4_096)
            while (true) {
                val count = input.read(chunk)
                if (count < 0) break
                // Response bodies are capped at 64 KiB.
                require(buffer.size() + count <= 64 * 1024)
                buffer.write(chunk, 0, count)
            }
            UpdateResponse(status, buffer.toByteArray().toString(Charsets.UTF_8))
        }
    } finally {
        connection.disconnect()
    }
}
