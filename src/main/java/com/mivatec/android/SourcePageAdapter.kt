package com.mivatec.android

// Per-source page settings. Defaults keep the given user agent and add no page scripts.
internal interface SourcePageAdapter {
    /**
     * Returns the given agent unchanged unless overridden.
     */
    fun userAgent(default: String): String = default

    val pageScripts: List<String> get() = emptyList()
}
