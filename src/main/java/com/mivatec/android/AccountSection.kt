/*
 * Lists the account center's sections, each pairing a display label with a short description line.
 */
package com.mivatec.android

enum class AccountSection(val label: String, val detail: String) {
    HOME("账户", "你的私人空间"),
    HELPERS("收集小助手", "绑定、连接与收取状态"),
    AI("AI 整理", "是否处理、处理范围和结果"),
    SECURITY("账户安全", "密码、登录设备与注销"),
    PREPARE("预备阅读", "提前准备收藏的阅读内容"),
    UPDATES("检查更新", "体验版更新与下载"),
    ABOUT("关于 MivaTec", "版本与当前说明"),
}
