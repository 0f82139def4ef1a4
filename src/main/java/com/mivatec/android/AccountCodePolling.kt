/*
 * Loops without end, passing the current Unix time in whole seconds to pollCode and then waiting
 * five seconds; only coroutine cancellation stops it.
 */
package com.mivatec.android

import kotlinx.coroutines.delay

suspend fun pollAccountCode(state: AccountCenterState) {
    while (true) {
        val timestamp = System.currentTimeMillis() / 1000L
        state.pollCode(timestamp)
        delay(5_000)
    }
}
