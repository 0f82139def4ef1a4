package com.mivatec.android

/**
 * Refresh the ai settings, applying them only while [epoch] is still the current generation.
 */
internal suspend fun AccountCenterState.refreshAiSettings(epoch: Long) {
    runRefreshPart(epoch, this) {
        val value = api.accountRequest("/ai/settings").getBoolean("enabled")
        // A late response from an older generation must not overwrite the flag.
        if (epoch == generation) {
            aiEnabled = value
        }
    }
}
