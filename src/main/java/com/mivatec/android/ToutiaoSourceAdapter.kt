package com.mivatec.android

import java.net.URI

object ToutiaoSourceAdapter : SourceSiteAdapter {
    override val id = "toutiao"

    /**
     * The leading dot keeps out hosts such as "xtoutiao.com".
     */
    override fun matches(url: String) = sourceHost(url).let { it == "toutiao.com" || it.endsWith(".toutiao.com") }

    fun isVideoPage(url: String) = runCatching { URI(url) }.getOrNull().let {
        it != null &&
                sourceHost(url) in setOf("toutiao.com", "www.toutiao.com", "m.toutiao.com") &&
                (it.port == -1 || it.port == (if (it.scheme == "http") 80 else 443)) &&
                canonicalToutiaoContentUrl(url)?.contains("/video/") == true
    }

    override fun pageAdapter(url: String): SourcePageAdapter = if (isVideoPage(url)) ToutiaoVideoPageAdapter else ToutiaoArticlePageAdapter
}
