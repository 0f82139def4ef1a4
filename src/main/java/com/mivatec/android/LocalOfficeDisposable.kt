/*
 * Tears down the office WebView when the Compose effect ends. Nothing happens for a null view.
 * Clearing the shared flag first blocks late requests before the view is detached, stopped,
 * unbridged and destroyed.
 */
package com.mivatec.android

import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.atomic.AtomicBoolean

class LocalOfficeDisposable(
    private val view: LocalOfficeWebView?,
    private val scope: DisposableEffectScope,
    private val active: AtomicBoolean,
) : DisposableEffectResult {

    override fun dispose() {
        val officeWebView = view ?: return

        // runCatching discards any exception thrown during teardown.
        runCatching {
            active.set(false)
            (officeWebView.parent as? ViewGroup)?.removeView(officeWebView)
            officeWebView.stopLoading()
            officeWebView.removeJavascriptInterface("MivatecFile")
            officeWebView.destroy()
        }
    }
}
