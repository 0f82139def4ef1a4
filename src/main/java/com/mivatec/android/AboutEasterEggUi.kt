/*
 * Shows an "about" button that, once the unshown AboutEasterEggState leaves CLOSED after timed
 * taps, opens a dialog with a loading bar, a video, or an unavailable or error message. Taps go to
 * the state with a monotonic timestamp, and the dialog reads the state's phase and video on each
 * recomposition. A lifecycle observer clears taps on stop, and leaving composition closes the
 * state.
 */
package com.mivatec.android

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun AboutMivatecEasterEgg(api: MivatecApi) {
    // This scope is cancelled when the composable leaves composition, and keying remember on it
    // and api gives a new state whenever either changes.
    val scope = rememberCoroutineScope()
    val state = remember(api, scope) {
        // The state gets the request as a lambda, so nothing is fetched until the state invokes
        // it.
        AboutEasterEggState(scope) { api.accountRequest(ABOUT_EASTER_EGG_PATH) }
    }
    AboutMivatecEasterEgg(state)
}

@Composable
fun AboutMivatecEasterEgg(
    state: AboutEasterEggState,
    videoContent: @Composable (AboutVideo, Dp) -> Unit = { item, height ->
        ExoVideoPlayer(item.url, height)
    }
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on state and lifecycle, so the observer is re-registered when either changes, and the
    // old state is closed on dispose.
    DisposableEffect(state, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                state.resetTaps()
                // Only a load in progress is closed on stop; a dialog already in READY, ERROR or
                // UNAVAILABLE stays open.
                if (state.phase == EasterEggPhase.LOADING) state.close()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            state.close()
        }
    }
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // elapsedRealtime does not jump when the wall clock changes. The button is disabled while
        // the dialog is open, so taps cannot pile up behind it.
        TextButton(
            onClick = { state.tap(SystemClock.elapsedRealtime()) },
            enabled = state.phase == EasterEggPhase.CLOSED
        ) { Text("关于 MivaTec") }
    }
    // When CLOSED, no Dialog is composed at all.
    if (state.phase == EasterEggPhase.CLOSED) return

    // Turning off the platform width lets the Surface size itself, up to 640dp. Back and outside
    // taps route to close.
    Dialog(onDismissRequest = state::close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // maxHeight is measured after insets and 16dp padding. For example, 600dp gives a 280dp
        // video, 900dp is capped at 380dp, and 380dp is raised to 96dp.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false
        ) {
            // Leave room for the title and buttons, but keep the video at least 96dp tall.
            val videoHeight = minOf(380.dp, (maxHeight - 320.dp).coerceAtLeast(96.dp))
            // The height cap keeps the card inside the box, so the inner weight can shrink the
            // middle.
            Surface(
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(state.video?.title ?: "关于 MivaTec", style = MaterialTheme.typography.titleLarge)
                    // With weight and fill = false, this scrolling area shrinks when content is
                    // too tall, while the title and buttons stay visible.
                    Column(
                        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        when (state.phase) {
                            EasterEggPhase.LOADING -> {
                                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                                Text("正在打开…")
                            }
                            // In READY with a null video, the body stays empty.
                            EasterEggPhase.READY -> state.video?.let { videoContent(it, videoHeight) }
                            EasterEggPhase.UNAVAILABLE -> Text("彩蛋还在准备中，稍后再来看看")
                            EasterEggPhase.ERROR -> Text(ABOUT_EASTER_EGG_ERROR)
                            EasterEggPhase.CLOSED -> Unit
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Retry is offered only in the two failure-like phases, not while loading
                        // or playing.
                        if (state.phase == EasterEggPhase.ERROR || state.phase == EasterEggPhase.UNAVAILABLE) {
                            TextButton(onClick = state::retry) { Text("重试") }
                        }
                        TextButton(onClick = state::close) { Text("关闭") }
                    }
                }
            }
        }
    }
}
