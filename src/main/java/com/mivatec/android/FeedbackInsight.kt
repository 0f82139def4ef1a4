/*
 * Flips the insight rating: "confirmed" becomes "clear", any other feedback becomes "confirmed".
 */
package com.mivatec.android

suspend fun feedbackInsight(state: AppState, item: LibraryItem, feedback: String) {
    val next = if (feedback == "confirmed") "clear" else "confirmed"
    state.api.rateInsight(item.id, next)
}
