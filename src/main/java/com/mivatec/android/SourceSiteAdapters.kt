package com.mivatec.android

/** Static, explicitly ordered registry; new adapters must opt in here. */
internal object SourceSiteAdapters {
    private val adapters: List<SourceSiteAdapter> = listOf(
        WechatSourceAdapter,
        ToutiaoSourceAdapter
    ) + NewsSourceProfiles.all

    fun forUrl(url: String): SourceSiteAdapter? = adapters.firstOrNull { it.matches(url) }

    /**
     * Capture and reader policy both require origin and current-page ownership.
     */
    fun forPage(original: String, current: String): SourceSiteAdapter? =
        forUrl(original)?.takeIf { it.matches(current) }
}
