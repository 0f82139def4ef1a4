/*
 * Bridges a TextureView to playback. When the texture becomes available, it wraps it in a Surface,
 * attaches that Surface to the binding and publishes it in Compose state. When the texture is
 * destroyed, it detaches the same Surface and clears the state.
 */
package com.mivatec.android

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState

class VideoSurfaceTextureListener(
    private val binding: MediaSurfaceBinding,
    private val attached: MutableState<Surface?>
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val created = Surface(texture)
        binding.attach(created)
        attached.value = created
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        attached.value?.let(binding::detach)
        attached.value = null
        // Returning true lets the TextureView release the texture itself.
        return true
    }
}
