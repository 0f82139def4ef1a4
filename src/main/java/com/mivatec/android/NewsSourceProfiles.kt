package com.mivatec.android

/**
 * A news site whose article pages are captured as soon as they become visible. Its capture
 * context is the universal baseline, narrowed by the site's own wrapper where one exists.
 */
internal class NewsSourceProfile(
    override val id: String,
    private val hosts: Set<String>,
    wrap: (String) -> String = { it },
) : SourceSiteAdapter {
    /** Exact host match; the www and mobile hosts of one site share a profile. */
    override fun matches(url: String): Boolean = sourceHost(url) in hosts

    override val captureContextScript: String = wrap(SAFE_DOM_BASE_CONTEXT)
}

internal object NewsSourceProfiles {
    val all: List<SourceSiteAdapter> = listOf(
        NewsSourceProfile("chinanews", setOf("m.chinanews.com", "www.chinanews.com.cn")),
        NewsSourceProfile("netease", setOf("www.163.com", "m.163.com")),
        NewsSourceProfile("sohu", setOf("www.sohu.com", "m.sohu.com")),
        NewsSourceProfile("sina", setOf("news.sina.com.cn", "news.sina.cn")),
        NewsSourceProfile("qq-news", setOf("news.qq.com", "view.inews.qq.com")),
        NewsSourceProfile("ithome", setOf("www.ithome.com", "m.ithome.com")),
        NewsSourceProfile("36kr", setOf("36kr.com", "m.36kr.com")),
        NewsSourceProfile("cnblogs-news", setOf("news.cnblogs.com")),
        NewsSourceProfile("baijiahao", setOf("baijiahao.baidu.com"), BaijiahaoArticleCapture::wrap),
        NewsSourceProfile("guancha", setOf("www.guancha.cn", "m.guancha.cn"), GuanchaArticleCapture::wrap),
        NewsSourceProfile("jiemian", setOf("www.jiemian.com", "m.jiemian.com"), JiemianArticleCapture::wrap),
        NewsSourceProfile("thepaper", setOf("www.thepaper.cn", "m.thepaper.cn"), ThePaperArticleCapture::wrap),
    )
}
