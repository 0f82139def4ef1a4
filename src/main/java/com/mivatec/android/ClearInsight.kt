/*
 * Asks the API to set the item's insight rating to "clear".
 */
package com.mivatec.android

suspend fun clearInsight(state: AppState, item: LibraryItem) {
    state.api.rateInsight(item.id, "clear")
}
