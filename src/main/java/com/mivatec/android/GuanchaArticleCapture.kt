package com.mivatec.android

internal object GuanchaArticleCapture {
    /**
     * Splices context in unescaped, so it must be a JavaScript expression.
     */
    fun wrap(context: String): String =
        GUANCHA_ARTICLE_CAPTURE_SCRIPT.replace("__MIVATEC_BASE_CONTEXT__", context)
}
