/*
 * WebView that fires a JavaScript resize event on the reader page after each size change to
 * positive dimensions.
 */
package com.mivatec.android

import android.content.Context
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean

class LocalOfficeWebView internal constructor(
    context: Context,
    private val active: AtomicBoolean,
) : WebView(context) {

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return

        // Let the reader page re-layout to the new view size.
        post {
            if (active.get()) {
                evaluateJavascript("window.dispatchEvent(new Event('resize'))", null)
            }
        }
    }
}
