package com.mivatec.android

/**
 * Refresh the bindings, applying them only while [epoch] is still the current generation.
 */
internal suspend fun AccountCenterState.refreshBindings(epoch: Long) {
    runRefreshPart(epoch, this) {
        val value = fetchBindings()
        // Stale fetch results are discarded rather than overwriting newer bindings.
        if (epoch == generation) {
            bindings = value
        }
    }
}
