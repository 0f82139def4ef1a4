/*
 * Pulls a link out of shared text and, starting from a Toutiao /is/ short link, follows redirects
 * to a canonical mobile article or video URL. Both path checks first pass trustedToutiaoUrl, which
 * requires https, no user info, one of three hosts, the default port and at most 4096 characters.
 * resolveToutiaoShare stops with null on a repeated URL, a non-redirect status, a missing or bad
 * Location, a target outside policy, or a spent time budget.
 */
package com.mivatec.android

import java.io.IOException
import java.net.URI

fun parseSharedContent(text: String): ShareLink {
    val stripped = text.trim()
    // The match ends at whitespace, Unicode separators, zero-width characters or a BOM.
    val match = Regex("https?://[^\\s\\p{Z}\\u200B-\\u200D\\uFEFF]+", RegexOption.IGNORE_CASE)
        .find(stripped)
    val url = match?.value?.trimEnd('。', '，', ',', '.', '；', ';', ')', '）')
    // The title is the text with every copy of the matched link removed, cut to 200 characters,
    // and is empty when no link was found.
    val title = match?.let { stripped.replace(it.value, "").trim().take(200) }.orEmpty()
    return ShareLink(url, title, stripped)
}

fun trustedToutiaoUrl(value: String): URI? {
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    val hosts = setOf("toutiao.com", "www.toutiao.com", "m.toutiao.com")
    if (uri.scheme != "https" || uri.userInfo != null || uri.host?.lowercase() !in hosts ||
        uri.port !in setOf(-1, 443) || value.length > 4096
    ) {
        return null
    }
    return uri
}

fun isToutiaoShareLink(value: String): Boolean {
    val uri = trustedToutiaoUrl(value) ?: return false
    return Regex("^/is/[A-Za-z0-9_-]{1,80}/?$").matches(uri.path ?: "")
}

fun resolvedToutiaoArticle(value: String): String? {
    val uri = trustedToutiaoUrl(value) ?: return null
    val match = Regex("^/(article|video)/([0-9]{15,25})/?$").matchEntire(uri.path ?: "") ?: return null
    return "https://m.toutiao.com/${match.groupValues[1]}/${match.groupValues[2]}/"
}

// Follows at most three redirects within the time budget until an article URL is reached.
@Throws(IOException::class)
fun resolveToutiaoShare(
    value: String,
    transport: ShareRedirectTransport,
    clock: () -> Long = { System.nanoTime() / 1_000_000 },
    budgetMillis: Long = 3_000,
): String? {
    if (!isToutiaoShareLink(value)) return null
    val deadline = clock() + budgetMillis
    var current = value
    val seen = linkedSetOf<String>()
    repeat(3) {
        // A URL seen before ends the chain, so redirect loops return null.
        if (!seen.add(current) || clock() >= deadline) return null
        val response = transport.fetch(current, deadline - clock())
        // A response that arrives after the deadline is discarded even if it is a redirect.
        if (clock() >= deadline || response.status !in setOf(301, 302, 303, 307, 308)) return null
        val next = response.location ?: return null
        // A relative Location is resolved against the current hop.
        val resolved = runCatching { URI(current).resolve(next).toString() }.getOrNull() ?: return null
        resolvedToutiaoArticle(resolved)?.let { return it }
        // Intermediate hops must stay share links; a chain not reaching an article within three
        // fetches returns null.
        if (!isToutiaoShareLink(resolved)) return null
        current = resolved
    }
    return null
}
