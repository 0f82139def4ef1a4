/*
 * Asks the API to set the item's insight rating to "hidden".
 */
package com.mivatec.android

suspend fun hideInsight(state: AppState, item: LibraryItem) {
    state.api.rateInsight(item.id, "hidden")
}
