/*
 * Lists five outcomes, each paired with a fixed Chinese message string.
 */
package com.mivatec.android

enum class UpdateStatus(val message: String) {
    AVAILABLE("发现新版本"),
    CURRENT("已是最新"),
    EMPTY("该渠道暂无已发布版本"),
    AHEAD("当前构建领先版本目录"),
    UNAVAILABLE("暂时无法检查，请稍后重试"),
}
