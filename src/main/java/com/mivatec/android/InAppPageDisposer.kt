/*
 * When the effect leaves composition, stops and destroys the WebView held in the state, then
 * clears the state so the destroyed view is not reused.
 */
package com.mivatec.android

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class InAppPageDisposer(
    private val page: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        page.value?.stopLoading()
        page.value?.destroy()
        page.value = null
    }
}
