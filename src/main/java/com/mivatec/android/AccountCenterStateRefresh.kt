package com.mivatec.android

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun AccountCenterState.refreshLoad(epoch: Long) {
    // Runs a step only while this refresh is still current; failures are reported instead of thrown.
    suspend fun part(block: suspend () -> Unit) {
        try {
            if (epoch == generation) block()
        } catch (e: Exception) {
            if (epoch == generation) report(e)
        }
    }

    try {
        // Waits for all four loads; each part catches its own failure, so one failing load does
        // not cancel the others.
        coroutineScope {
            launch { part { loadPart1(epoch) } }
            launch { part { loadPart2(epoch) } }
            launch { part { loadPart3(epoch) } }
            launch { part { loadPart4(epoch) } }
        }
    } finally {
        // Only the still-current refresh clears loading.
        if (epoch == generation) setLoading(false)
    }
}
