package com.mivatec.android

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun AccountCenterState.refreshLoad(epoch: Long) {
    try {
        // Waits for all four loads; each part catches its own failure in runRefreshPart, so one
        // failing load does not cancel the others.
        coroutineScope {
            launch { refreshProfile(epoch) }
            launch { refreshCollectors(epoch) }
            launch { refreshBindings(epoch) }
            launch { refreshAiSettings(epoch) }
        }
    } finally {
        // Only the still-current refresh clears loading.
        if (epoch == generation) loading = false
    }
}
