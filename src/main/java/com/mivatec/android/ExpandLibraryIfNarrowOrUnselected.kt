/*
 * Sets libraryCollapsed to false when the layout is not wide or nothing is selected; otherwise
 * leaves it unchanged.
 */
package com.mivatec.android

import androidx.compose.runtime.MutableState

internal suspend fun expandLibraryIfNarrowOrUnselected(wide: Boolean, state: AppState, libraryCollapsed: MutableState<Boolean>) {
    if (!wide || state.selected == null) {
        libraryCollapsed.value = false
    }
}
