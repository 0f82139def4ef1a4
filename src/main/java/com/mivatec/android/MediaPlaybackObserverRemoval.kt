/*
 * Compose disposal handle that removes the given observer from its Lifecycle when the effect is
 * disposed.
 */
package com.mivatec.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MediaPlaybackObserverRemoval(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
