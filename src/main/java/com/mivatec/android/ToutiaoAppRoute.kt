package com.mivatec.android

import java.net.URI

/** Extracts an HTTP(S), credential-free Toutiao article or video page identity. */
fun canonicalToutiaoContentUrl(originalUrl: String): String? {
    val source = runCatching { URI(originalUrl) }.getOrNull() ?: return null
    val toutiaoHost = source.scheme in setOf("http", "https") &&
        source.userInfo == null && source.host.orEmpty().lowercase()
            .let { it == "toutiao.com" || it.endsWith(".toutiao.com") }
    if (!toutiaoHost) return null
    val content = Regex("""^/(article|video)/([0-9]{8,24})/?$""")
        .matchEntire(source.path.orEmpty()) ?: return null
    return "https://m.toutiao.com/${content.groupValues[1]}/${content.groupValues[2]}/"
}

/**
 * Returns the canonical Toutiao content URL when the destination is an HTTP(S)
 * application-link route that names no package other than the Toutiao app.
 */
fun toutiaoAppRoute(originalUrl: String, destinationUrl: String): String? {
    val content = canonicalToutiaoContentUrl(originalUrl) ?: return null
    val destination = runCatching { URI(destinationUrl) }.getOrNull() ?: return null
    if (destination.scheme !in setOf("http", "https") || destination.userInfo != null) return null
    val destinationHost = destination.host.orEmpty().lowercase()
    if (destinationHost != "" && destinationHost != "" && !destinationHost.endsWith("")) return null
    val applicationPackage = destination.rawQuery.orEmpty().split(*charArrayOf())
        .firstOrNull { parameter -> parameter.substringBefore('=').equals("pkgname", true) }
        ?.substringAfter('=', "")
    if (applicationPackage != null && applicationPackage != "com.ss.android.article.news") return null
    // Keep the Android client within the selected original content identity.
    return content
}
