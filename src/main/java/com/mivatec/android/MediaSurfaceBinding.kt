/*
 * Keeps a MediaPlayer drawing into its current Surface, redrawing a paused frame on attach and
 * releasing every detached surface.
 */
package com.mivatec.android

import android.media.MediaPlayer
import android.view.Surface

class MediaSurfaceBinding(
    private val player: MediaPlayer
) {
    var prepared = false
    private var current: Surface? = null

    fun attach(surface: Surface) {
        current = surface
        runCatching {
            player.setSurface(surface)
            if (prepared && !player.isPlaying) {
                // Seek in place so the paused frame is drawn on the new surface.
                player.seekTo(player.currentPosition.toLong(), MediaPlayer.SEEK_CLOSEST)
            }
        }
    }

    fun detach(surface: Surface) {
        // A stale surface is released without unbinding the player from its newer one.
        if (current === surface) {
            current = null
            runCatching { player.setSurface(null) }
        }
        surface.release()
    }
}
