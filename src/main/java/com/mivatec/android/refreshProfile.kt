package com.mivatec.android

/**
 * Refresh the profile, applying it only while [epoch] is still the current generation.
 */
internal suspend fun AccountCenterState.refreshProfile(epoch: Long) {
    runRefreshPart(epoch, this) {
        val value = api.me()
        // The generation may have advanced while suspended; drop stale profiles.
        if (epoch == generation) {
            profile = value
        }
    }
}
