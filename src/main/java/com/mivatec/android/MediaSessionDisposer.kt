/*
 * Ends one playback session when its Compose effect is disposed: it reports the last position,
 * marks the surface binding unprepared, unregisters the noisy receiver, abandons audio focus and
 * releases the player.
 */
package com.mivatec.android

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class MediaSessionDisposer(
    private val disposableEffectScope: DisposableEffectScope,
    private val surfaceBinding: MediaSurfaceBinding,
    private val context: Context,
    private val noisy: MediaSessionNoisyReceiver,
    private val manager: AudioManager,
    private val focus: AudioFocusRequest,
    private val player: MediaPlayer,
    private val ready: MutableState<Boolean>,
    private val onPosition: (Int) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // The position is read only once the player is ready, and any exception from reading or
        // reporting it is swallowed so the rest of teardown still runs.
        if (ready.value) { runCatching { onPosition(player.currentPosition) } }
        surfaceBinding.prepared = false
        context.unregisterReceiver(noisy)
        manager.abandonAudioFocusRequest(focus)
        // Listeners are cleared before release, which drops the player's references to these
        // callbacks.
        player.setOnPreparedListener(null)
        player.setOnCompletionListener(null)
        player.setOnErrorListener(null)
        player.release()
    }
}
