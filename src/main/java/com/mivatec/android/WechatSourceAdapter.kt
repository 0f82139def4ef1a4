package com.mivatec.android

/** Source adapter for WeChat article pages on mp.weixin.qq.com. */
object WechatSourceAdapter : SourceSiteAdapter {
    override val id: String = "wechat"

    /**
     * Exact host match, so subdomains or other hosts are not handled here.
     */
    override fun matches(url: String): Boolean = sourceHost(url) == "mp.weixin.qq.com"

    override val pageScripts: List<String>
        get() = listOf(
            WECHAT_HTTPS_IMAGES_SCRIPT,
            WECHAT_VIDEO_POST_SCRIPT,
        )

    override val contentFormScript: String
        get() = WECHAT_CONTENT_FORM_SCRIPT

    override val captureContextScript: String
        get() = WECHAT_CAPTURE_CONTEXT_SCRIPT
}
