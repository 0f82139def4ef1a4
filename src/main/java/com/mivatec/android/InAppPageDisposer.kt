package com.mivatec.android

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class InAppPageDisposer(
    private val viewDelegate: MutableState<WebView?>
) : DisposableEffectResult {
    /**
     * Stops loading before destroying, then clears the state so a destroyed view is never reused.
     */
    override fun dispose() {
        viewDelegate.value?.stopLoading()
        viewDelegate.value?.destroy()
        viewDelegate.value = null
    }
}
