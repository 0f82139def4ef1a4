package com.mivatec.android

import java.util.concurrent.CancellationException

/**
 * Runs one refresh step only while [epoch] is still the current generation. A failure is reported
 * on the state instead of thrown; cancellation is always rethrown.
 */
internal suspend fun runRefreshPart(epoch: Long, state: AccountCenterState, block: suspend () -> Unit) {
    try {
        if (epoch == state.generation) block()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        if (epoch == state.generation) state.report(e)
    }
}
