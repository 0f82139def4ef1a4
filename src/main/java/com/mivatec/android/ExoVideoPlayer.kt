/*
 * Plays one video URL through a Media3 ExoPlayer drawn into a TextureView, with one play/pause
 * button below it. The player is remembered per URL, so a new URL builds and prepares a new
 * player, and the playing, failed and aspect states are keyed to that player and reset with it. A
 * listener feeds those states from player callbacks, and a lifecycle observer pauses playback on
 * stop. The button acts on the player directly, while its icon and label follow the listener's
 * playing state.
 */
package com.mivatec.android

import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

// Streams a remote video. Playback waits for the user to press play, pauses when the app goes to
// the background, and the player is released when this leaves composition.
@Composable
fun ExoVideoPlayer(url: String, height: Dp) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // prepare() starts buffering at once, but nothing plays until play() is called from the
    // button.
    val player = remember(url) {
        ExoPlayer.Builder(context)
            // The player takes audio focus itself and pauses when headphones are unplugged.
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply { setMediaItem(MediaItem.fromUri(url)); prepare() }
    }
    var playing by remember(player) { mutableStateOf(false) }
    var failed by remember(player) { mutableStateOf(false) }
    // Starts at 16:9 until the stream reports its size.
    var aspect by remember(player) { mutableFloatStateOf(16f / 9f) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing = isPlaying }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Width is scaled by the pixel ratio so non-square pixels show at the right shape:
                // 1440×1080 with ratio 4/3 gives 1920/1080 ≈ 1.78. Sizes with a zero side are
                // skipped, so aspect never divides by zero.
                if (videoSize.width > 0 && videoSize.height > 0) aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            }

            // Once set, failed stays true for this player, and the button below is replaced by a
            // message.
            override fun onPlayerError(error: PlaybackException) { failed = true }
        }
        player.addListener(listener)
        // The listener is removed before release, and both run when the URL gives a new player or
        // the player leaves composition.
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) player.pause() }
        lifecycle.addObserver(observer)
        // Its result is this effect's dispose step, run when the lifecycle or the player changes.
        MediaPlaybackObserverRemoval(lifecycle, observer)
    }
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(height).background(Color.Black), contentAlignment = Alignment.Center) {
            // The view keeps the video's aspect inside the fixed-height black box; onRelease
            // detaches the texture from the player.
            AndroidView(
                factory = { TextureView(it).also(player::setVideoTextureView) },
                modifier = Modifier.aspectRatio(aspect),
                onRelease = player::clearVideoTextureView,
            )
        }
        if (failed) {
            Text("视频暂时无法播放，请稍后再试", color = Muted)
        } else {
            TextButton(onClick = {
                // A finished video starts again from the beginning.
                if (player.isPlaying) player.pause() else {
                    if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                    player.play()
                }
            }) {
                // The icon and label change only after the listener reports the new playing state,
                // not on the tap itself.
                Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null)
                Text(if (playing) "暂停" else "播放")
            }
        }
    }
}
