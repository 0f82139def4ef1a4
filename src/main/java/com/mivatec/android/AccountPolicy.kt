/*
 * Pure account rules: session-expiry detection, new-password validation and binding-code state
 * labels.
 */
package com.mivatec.android

/**
 * A 401 means expiry unless the code says login or reauth failed.
 */
fun accountSessionExpired(status: Int, code: String): Boolean =
    status == 401 && code !in setOf("REAUTH_FAILED", "LOGIN_FAILED")

fun newPasswordProblem(password: String, confirmation: String): String? {
    // Counts code points, so an emoji outside the BMP counts once.
    val length = password.codePointCount(0, password.length)
    return when {
        length !in 15..128 -> "新密码需为 15～128 个字符"
        password != confirmation -> "两次输入的新密码不一致"
        else -> null
    }
}

/**
 * A pending code at or past expiresAt reads as expired.
 */
fun bindingCodeState(status: String, expiresAt: Long, now: Long): String =
    if (status == "pending" && now >= expiresAt) "expired" else status

fun bindingCodeLabel(status: String): String =
    when (status) {
        "pending" -> "等待小助手收到绑定码"
        "consumed" -> "绑定成功"
        "expired" -> "绑定码已过期，请重新生成"
        "cancelled" -> "绑定码已失效，请重新生成"
        "conflict" -> "该身份已绑定其他账户，未改变原有绑定"
        else -> "暂时无法确认绑定状态，请刷新"
    }
