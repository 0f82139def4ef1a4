package com.mivatec.android

/** Mobile user agent and page scripts used for Toutiao article capture. */
internal object ToutiaoArticlePageAdapter : SourcePageAdapter {
    override fun userAgent(default: String): String =
        if (default.contains("MicroMessenger/")) default else "$default MicroMessenger/8.0.34"

    override val pageScripts: List<String>
        get() = listOf(
            TOUTIAO_TAP_INTENT_SCRIPT,
            TOUTIAO_AUTO_EXPAND_SCRIPT,
            TOUTIAO_READING_CHROME_SCRIPT
        )
}
