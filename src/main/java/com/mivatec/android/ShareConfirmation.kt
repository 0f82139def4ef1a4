package com.mivatec.android

/**
 * What a share from another app was saved as: the collected item's id, the source app's name if
 * known, and whether only the original link could be kept.
 */
data class ShareConfirmation(val itemId: String, val sourceName: String?, val fallback: Boolean)
