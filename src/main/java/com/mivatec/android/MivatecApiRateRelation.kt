/*
 * Sends the user's feedback on the relation between two items and ignores the response body.
 */
package com.mivatec.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 设置当前用户对知识关系的反馈状态。 */
suspend fun MivatecApi.rateRelationBody(
    id: String,
    state: String,
    relatedId: String,
) = withContext(Dispatchers.IO) {
    // The accepted states differ from insight feedback, which takes "hidden" where this takes
    // "removed".
    require(state in setOf("confirmed", "rejected", "removed", "clear"))
    json(
        "/api/v1/items/${enc(id)}/ai/relations/${enc(relatedId)}/feedback",
        "PUT",
        JSONObject().put("state", state),
    )
    Unit
}
