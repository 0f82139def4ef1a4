/*
 * Asks the API to rate the relation between the item and relatedId as "rejected".
 */
package com.mivatec.android

suspend fun rejectRelation(state: AppState, item: LibraryItem, relatedId: String) {
    state.api.rateRelation(item.id, relatedId, "rejected")
}
