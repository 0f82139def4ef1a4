package com.mivatec.android

/**
 * Refresh the collectors, applying them only while [epoch] is still the current generation.
 */
internal suspend fun AccountCenterState.refreshCollectors(epoch: Long) {
    runRefreshPart(epoch, this) {
        val value = fetchCollectors()
        // Checked after fetching, since a newer generation may start meanwhile.
        if (epoch == generation) {
            collectors = value
        }
    }
}
