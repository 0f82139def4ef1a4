package com.mivatec.android

internal fun sourcePageUserAgent(originalUrl: String, defaultUserAgent: String): String =
    SourceSiteAdapters.forUrl(originalUrl)?.pageAdapter(originalUrl)
        ?.userAgent(defaultUserAgent) ?: defaultUserAgent

/**
 * Keep a host-prepared provider page on its current provider domain. An adapter
 * may explicitly preserve a provider-owned intermediate route.
 */
internal fun mayNavigatePreparedSource(original: String, next: String): Boolean {
    if (toutiaoAppRoute(original, next) != null) return false
    return (sameHost(original, next) ||
        sameCaptureSource(original, next) ||
        isCaptureNavigationTransit(original, next))
}

/** Both pages sit on one known host; malformed or non-web URLs never match. */
internal fun sameHost(original: String, next: String): Boolean =
    sourceHost(original).let { it.isNotEmpty() && it == sourceHost(next) }
