package com.mivatec.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID

class MainActivity : ComponentActivity() {
    private var incomingShare: IncomingShare? by mutableStateOf(null)
    private var appState: AppState? = null
    /**
     * Counts overlapping fullscreen videos, so leaving one still keeps media busy and rotation
     * allowed while another is fullscreen.
     */
    private var fullscreenVideos = 0

    internal fun beginVideoFullscreen() {
        fullscreenVideos++
        appState?.preparedReading?.mediaBusy = true
        updateScreenOrientation()
    }

    internal fun endVideoFullscreen() {
        // Clamped at zero so an unmatched end call cannot push the count negative.
        fullscreenVideos = (fullscreenVideos - 1).coerceAtLeast(0)
        appState?.preparedReading?.mediaBusy = fullscreenVideos > 0
        updateScreenOrientation()
    }

    private fun updateScreenOrientation() {
        val orientation = if (
            ScreenLayoutPolicy.allowRotation(
                smallestScreenWidthDp = resources.configuration.smallestScreenWidthDp,
                videoFullscreen = fullscreenVideos > 0,
                multiWindow = isInMultiWindowMode
            )
        ) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Assigns only on a real change, since this runs on every configuration change.
        if (requestedOrientation != orientation) requestedOrientation = orientation
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Screen width and multi-window mode can change here, so the rotation rule is checked
        // again.
        updateScreenOrientation()
    }

    override fun onStart() {
        super.onStart()
        // Null on the first start until the composition stores the state; the LaunchedEffect makes
        // that first foreground call.
        appState?.let { state ->
            state.updates.onForeground()
            state.preparedReading.onAppForeground(this)
        }
    }

    override fun onStop() {
        // Skipped while the activity is being recreated, such as on rotation, so that is not
        // reported as going to the background.
        if (!isChangingConfigurations) appState?.updates?.onBackground()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateScreenOrientation()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = true
        }
        // Reusing the saved id keeps a pending share the same share after recreation. The text is
        // read again from the retained intent.
        incomingShare = readIncomingShare(intent, savedInstanceState?.getString("pending-share-id"))
        setContent {
            val state: AppState = viewModel(factory = AppState.factory(applicationContext))
            LaunchedEffect(state) {
                appState = state
                state.updates.onForeground()
                state.preparedReading.onAppForeground(this@MainActivity)
            }
            DisposableEffect(state) {
                state.preparedReading.attach(this@MainActivity)
                onDispose { state.preparedReading.detach(this@MainActivity) }
            }
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Accent,
                    onPrimary = Color.White,
                    background = Paper,
                    surface = Paper,
                    onSurface = Ink,
                    surfaceVariant = Pale,
                    outline = Rule
                )
            ) {
                // Consuming also strips EXTRA_TEXT, so a recreated activity does not offer the
                // same share again.
                MivatecHome(
                    state = state,
                    incomingShare = incomingShare,
                    onShareConsumed = {
                        incomingShare = null
                        this@MainActivity.intent?.removeExtra(Intent.EXTRA_TEXT)
                    },
                    onShareCancelled = {
                        state.dismissShareConfirmation()
                        finish()
                    }
                )
                ClientUpdatePrompt(state.updates)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of the intent, including the extra removal on consume, must see this newer
        // intent.
        setIntent(intent)
        incomingShare = readIncomingShare(intent)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Touch down and move mark the reader as interacting.
        if (event.actionMasked in setOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE)) {
            appState?.preparedReading?.interacting()
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Running low or critical, or the app has moved to the background.
        if (
            level == TRIM_MEMORY_RUNNING_LOW ||
            level == TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= TRIM_MEMORY_BACKGROUND
        ) appState?.preparedReading?.memoryPressure()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        incomingShare?.let { outState.putString("pending-share-id", it.id) }
        super.onSaveInstanceState(outState)
    }

    private fun readIncomingShare(intent: Intent?, restoredId: String? = null): IncomingShare? {
        if (intent?.action != Intent.ACTION_SEND || intent.type != "text/plain") return null
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf(String::isNotBlank) ?: return null
        // callingPackage is only set for result-style launches, so an android-app referrer host is
        // used as a fallback.
        val caller = callingPackage ?: referrer?.takeIf { it.scheme == "android-app" }?.host
        // The app's own package is never shown as the source. A lookup that throws leaves the
        // source null.
        val source = caller?.takeIf { it != packageName }?.let { packageName ->
            runCatching {
                // The label loses control characters and is cut to 20 characters, so a
                // 25-character label shows only its first 20.
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0))
                    .toString()
                    .replace(Regex("[\\p{Cntrl}]"), "")
                    .take(20)
            }.getOrNull()
        }
        return IncomingShare(restoredId ?: UUID.randomUUID().toString(), text, source)
    }
}
