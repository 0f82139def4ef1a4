/*
 * Handles any broadcast it is registered for by pausing playback through the shared ready and
 * playing states and the player, then abandoning the audio focus request.
 */
package com.mivatec.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

class MediaSessionNoisyReceiver(
    private val manager: AudioManager,
    private val focus: AudioFocusRequest,
    private val ready: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
    private val player: MediaPlayer
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        pausePlayback(ready, playing, player)
        manager.abandonAudioFocusRequest(focus)
    }
}
