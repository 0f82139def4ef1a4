package com.mivatec.android

// 把基础上下文表达式代入百家号文章抓取脚本。
internal object BaijiahaoArticleCapture {
    /**
     * Every placeholder occurrence is replaced, so context must be a JavaScript expression.
     */
    fun wrap(context: String): String =
        BAIJIAHAO_ARTICLE_CAPTURE_SCRIPT.replace("__MIVATEC_BASE_CONTEXT__", context)
}
