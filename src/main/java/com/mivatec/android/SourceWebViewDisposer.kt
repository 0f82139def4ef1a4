/*
 * When the effect ends, drops any pending page capture for this item's id, then tells the caller
 * the source view is gone by passing null.
 */
package com.mivatec.android

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

internal class SourceWebViewDisposer(
    private val state: AppState,
    private val item: LibraryItem,
    private val onSourceView: (WebView?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        state.abandonPendingPageCapture(item.id)
        onSourceView(null)
    }
}
