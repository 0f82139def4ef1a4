/*
 * Asks the API to run analysis again for the given item's id.
 */
package com.mivatec.android

suspend fun reanalyze(state: AppState, item: LibraryItem) {
    state.api.reanalyze(item.id)
}
