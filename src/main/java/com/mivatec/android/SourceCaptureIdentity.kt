/*
 * Decides whether a loaded page is the same source a capture began from, and whether it is Sina's
 * desktop-to-mobile redirect page for that source. Both functions parse each address with
 * CaptureAddress and return false if either fails to parse or any step throws.
 */
package com.mivatec.android

internal val trackingKeys = setOf("fbclid", "gclid", "igshid", "mc_cid", "mc_eid")

internal val privateKeys = setOf(
    "token", "access_token", "auth", "authorization", "key", "signature", "sig", "password",
)

fun sameCaptureSource(source: String, page: String): Boolean {
    return runCatching {
        val expected = CaptureAddress.parse(source) ?: return@runCatching false
        val current = CaptureAddress.parse(page) ?: return@runCatching false
        // Matches on link identity, else on capture post identity, where Sohu posts also need an
        // equal carried query, else on mobile alias; a null identity on the expected side never
        // matches.
        expected.linkIdentity() == current.linkIdentity() ||
            expected.capturePost()?.let { identity ->
                identity == current.capturePost() &&
                    (!identity.startsWith("sohu:") ||
                        expected.carriedSohuQuery() == current.carriedSohuQuery())
            } == true ||
            expected.mobileAlias()?.let { identity -> identity == current.mobileAlias() } == true
    }.getOrDefault(false)
}

fun isCaptureNavigationTransit(source: String, page: String): Boolean {
    return runCatching {
        val expected = CaptureAddress.parse(source) ?: return@runCatching false
        val current = CaptureAddress.parse(page) ?: return@runCatching false
        // Only a Sina news post moving to the https mobile converter page counts as transit.
        expected.host == "news.sina.com.cn" &&
            expected.capturePost()?.startsWith("sina:") == true &&
            current.uri.scheme == "https" &&
            current.uri.port in setOf(-1, 443) &&
            current.host == "interface.sina.cn" &&
            current.path == "/pc_to_wap.d.html" &&
            current.uri.rawFragment == null &&
            current.query == listOf("ref" to source)
    }.getOrDefault(false)
}
