/*
 * Decides which navigations a WebView may follow: http and https load in place, every other scheme
 * is blocked, and allowed app links that the user started go to a callback.
 */
package com.mivatec.android

import android.net.Uri
import android.os.SystemClock
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

// Only the app schemes that reader links may carry are handed to other apps.
internal fun isSupportedExternalAppLink(uri: Uri): Boolean = uri.scheme?.lowercase() in readerAppSchemes

internal class ExternalLinkWebViewClient(
    private val lastTapAt: Ref.LongRef,
    private val onExternalAppLink: (Uri) -> Unit
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return true
        if (uri.scheme in listOf("http", "https")) return false
        // A tap recorded in lastTapAt counts as a gesture for 2000 ms, so a tap at 10000 and a
        // request at 11500 give 1500, which is in range.
        val userGesture =
            request.hasGesture() ||
                SystemClock.elapsedRealtime() - lastTapAt.element in 0..2000
        if (
            request.isForMainFrame &&
            userGesture &&
            isSupportedExternalAppLink(uri)
        ) {
            onExternalAppLink(uri)
        }
        return true
    }
}
