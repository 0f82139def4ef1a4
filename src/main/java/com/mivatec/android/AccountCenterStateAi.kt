/*
 * Saves the AI setting through the account API and records the server's returned value.
 */
package com.mivatec.android

import org.json.JSONObject

internal suspend fun AccountCenterState.setAi(enabled: Boolean, epoch: Long) {
    val body = JSONObject().put("enabled", enabled)
    if (enabled) body.put("acknowledge_external_processing", true)
    val response = api.accountRequest("/ai/settings", "PUT", body)
    // Skips state updates when generation moved on during the request.
    if (epoch == generation) {
        aiEnabled = response.getBoolean("enabled")
        message = (
            if (enabled) "AI 已开启；旧收藏不会自动处理"
            else "AI 已关闭；已有结果保留"
        )
    }
}
