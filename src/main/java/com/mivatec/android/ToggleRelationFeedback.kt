/*
 * Toggles a relation's rating through the API: a row whose feedback_state is "confirmed" becomes
 * "clear", and any other or missing state becomes "confirmed".
 */
package com.mivatec.android

import org.json.JSONObject

suspend fun toggleRelationFeedback(state: AppState, item: LibraryItem, relatedId: String, row: JSONObject) {
    val next = if (row.optString("feedback_state") == "confirmed") "clear" else "confirmed"
    state.api.rateRelation(item.id, relatedId, next)
}
