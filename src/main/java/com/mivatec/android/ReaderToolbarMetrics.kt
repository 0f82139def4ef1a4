/*
 * Groups the available width with the widths of three toolbar items.
 */
package com.mivatec.android

data class ReaderToolbarMetrics(
    val availableWidth: Float,
    val saveWidth: Float,
    val noteWidth: Float,
    val aiWidth: Float,
)
