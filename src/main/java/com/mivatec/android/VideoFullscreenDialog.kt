/*
 * Presents caller-supplied content full-screen in a black dialog whose window hides the system
 * bars and keeps the screen on, and tells the hosting MainActivity when this starts and stops. Two
 * DisposableEffects pair each setup with its teardown: one is keyed on the activity found by
 * unwrapping the context, the other on the dialog's own view.
 */
package com.mivatec.android

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Follows baseContext through any ContextWrapper layers, because the composition context may wrap
 * the activity, and returns null once it reaches a context that is not a wrapper.
 */
private fun Context.mainActivity(): MainActivity? = when (this) {
    is MainActivity -> this
    is ContextWrapper -> baseContext.mainActivity()
    else -> null
}

// Shows video content in an edge-to-edge black dialog; MainActivity is told when fullscreen
// starts and ends.
@Composable
fun VideoFullscreenDialog(onClose: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    val context = LocalContext.current
    val activity = context.mainActivity()
    // Keyed on the activity, so if it changes, endVideoFullscreen runs on the old one before
    // beginVideoFullscreen runs on the new one; with no MainActivity both calls are skipped.
    DisposableEffect(activity) {
        activity?.beginVideoFullscreen()
        onDispose { activity?.endVideoFullscreen() }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Hide system bars and keep the screen on via the dialog's own window.
        val view = LocalView.current
        DisposableEffect(view) {
            // If the view's parent is not a DialogWindowProvider, the window is null and no window
            // settings are changed.
            val dialogWindow = (view.parent as? DialogWindowProvider)?.window
            if (dialogWindow != null) {
                WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
                dialogWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                WindowCompat.getInsetsController(dialogWindow, view).apply {
                    // The hidden bars can still be shown briefly with a swipe.
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    hide(WindowInsetsCompat.Type.systemBars())
                }
            }
            // Clears only the keep-screen-on flag added above.
            onDispose { dialogWindow?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
