/*
 * Sends the user's feedback state for an item's automatic insight and discards the response.
 */
package com.mivatec.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 设置当前用户对自动观点的反馈状态。 */
suspend fun MivatecApi.rateInsightBody(
    id: String,
    state: String,
) = withContext(Dispatchers.IO) {
    // Any other value throws IllegalArgumentException before the request is sent.
    require(state in setOf("confirmed", "rejected", "hidden", "clear"))
    json("/api/v1/items/${enc(id)}/ai/feedback", "PUT", JSONObject().put("state", state))
    Unit
}
