/*
 * Asks the API to set the item's insight rating to "rejected".
 */
package com.mivatec.android

suspend fun rejectInsight(state: AppState, item: LibraryItem) {
    state.api.rateInsight(item.id, "rejected")
}
