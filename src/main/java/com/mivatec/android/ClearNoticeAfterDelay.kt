/*
 * Waits 3500 ms, then clears the notice; if cancelled during the wait, the notice stays.
 */
package com.mivatec.android

import kotlinx.coroutines.delay

private suspend fun clearNoticeAfterDelay(state: AppState) {
    delay(3500)
    state.notice = null
}
