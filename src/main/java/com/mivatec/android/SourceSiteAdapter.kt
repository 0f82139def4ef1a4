package com.mivatec.android

import java.net.URI

/**
 * A source adapter may scope page behavior and provide small, self-contained
 * browser snippets. Archive capture stays in the provider-neutral Android
 * pipeline, so a source is not encouraged to keep its own snapshot pipeline.
 */
internal interface SourceSiteAdapter : SourcePageAdapter {
    /** Stable diagnostic identifier, never a user-controlled URL. */
    val id: String

    /** Whether this adapter owns the original article and captured page URLs. */
    fun matches(url: String): Boolean

    /** Returns the capability object for this original and rendered page. */
    fun pageAdapter(url: String): SourcePageAdapter = this

    /** Optional read-only host script used only to recognize form visibility. */
    val contentFormScript: String?
        get() = null

    /**
     * Optional JavaScript expression that evaluates to the same compact root
     * context shape used by the universal capture baseline.
     */
    val captureContextScript: String?
        get() = null
}

/** Lower-cased host, or an empty string for malformed source URLs. */
internal fun sourceHost(url: String): String = runCatching {
    val parsed = URI(url)
    if (parsed.scheme !in setOf("https", "http")) "" else parsed.host.orEmpty().lowercase()
}.getOrDefault("")
