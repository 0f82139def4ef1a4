package com.mivatec.android

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A smallest width of 600dp marks a tablet, the same width at which the account screen adds its
 * side menu.
 */
object ScreenLayoutPolicy {
    // Phones stay portrait unless a video is fullscreen or the app shares the screen in
    // multi-window mode.
    fun allowRotation(smallestScreenWidthDp: Int, videoFullscreen: Boolean, multiWindow: Boolean): Boolean =
        smallestScreenWidthDp >= 600 || videoFullscreen || multiWindow

    // A tablet in a narrow split window keeps the single pane until 600dp are actually available.
    fun twoPanes(smallestWidthDp: Int, availableWidth: Dp): Boolean =
        smallestWidthDp >= 600 && availableWidth >= 600.dp
}
