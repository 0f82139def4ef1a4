@file:JvmName("PreparedReadingQueueKt")

package com.mivatec.android

// Unmetered Wi-Fi follows the Wi-Fi setting; any other connection follows the cellular setting.
fun preparationNetworkAllowed(
    wifi: Boolean,
    cellular: Boolean,
    connected: Boolean,
    isWifi: Boolean,
    metered: Boolean
): Boolean = connected && (if (isWifi && !metered) wifi else cellular)
