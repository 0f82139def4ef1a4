/*
 * Classifies content forms: article is accepted, and three WeChat post forms are accepted, marked
 * original-only, and the only forms with labels.
 */
package com.mivatec.android

object SourceContentForms {
    private val sourceOnly = setOf(
        "wechat_video_post", "wechat_photo_post", "wechat_dynamic_post",
    )

    fun originalOnly(form: String?) = form in sourceOnly

    fun accepts(form: String) = form == "article" || originalOnly(form)

    fun label(form: String?) = when (form) {
        "wechat_video_post" -> "微信视频动态"
        "wechat_photo_post" -> "微信图文动态"
        "wechat_dynamic_post" -> "微信动态"
        else -> null
    }
}
