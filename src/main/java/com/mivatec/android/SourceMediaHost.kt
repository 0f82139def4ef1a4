/*
 * Shows a WebView's HTML5 fullscreen view in a Compose dialog and pauses the page's media whenever
 * the host stops or hides. A DisposableEffect installs a chrome client and a lifecycle observer;
 * the client writes the offered view and callback into remembered state, and recomposition then
 * shows that view in VideoFullscreenDialog. Every exit path, whether from the page, the dialog, a
 * lifecycle stop, hiding or disposal, goes through close().
 */
package com.mivatec.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Hosts a [WebView]'s HTML5 fullscreen (`<video>`/`<audio>`).
 * Overrides [onShowCustomView]/[onHideCustomView] and shows the custom view in our own [VideoFullscreenDialog].
 * When the host lifecycle stops or the host is hidden, closes the fullscreen and pauses the page's media.
 */
@Composable
fun SourceMediaHost(
    view: WebView?,
    itemId: String,
    visible: Boolean,
) {
    // Both state holders reset to null when the WebView or itemId changes.
    var customView by remember(view, itemId) { mutableStateOf<View?>(null) }
    var callback by remember(view, itemId) { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    fun close() {
        // Clearing state before notifying means a re-entrant close() sees a null callback and does
        // nothing.
        val cb = callback
        callback = null
        customView = null
        cb?.onCustomViewHidden()
    }

    DisposableEffect(view, itemId, lifecycle) {
        view?.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(v: View?, cb: CustomViewCallback?) {
                // A second or null view is refused at once, so the WebView is not left waiting.
                if (customView != null || v == null) {
                    cb?.onCustomViewHidden()
                    return
                }
                customView = v
                callback = cb
            }

            override fun onHideCustomView() {
                close()
            }
        }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                view?.onResume()
            }
            if (event == Lifecycle.Event.ON_STOP) {
                close()
                pause(view)
            }
        }
        lifecycle.addObserver(lifecycleObserver)
        onDispose {
            close()
            lifecycle.removeObserver(lifecycleObserver)
            // Detaching the client stops a disposed composition from receiving further calls.
            view?.webChromeClient = null
        }
    }

    LaunchedEffect(view, visible) {
        if (visible) view?.onResume() else {
            close()
            pause(view)
        }
    }

    val cv = customView ?: return
    VideoFullscreenDialog(onClose = { close() }) {
        // The view may still sit in a WebView container, and a View can have only one parent, so
        // it is detached first.
        AndroidView(
            factory = { cv.apply { (parent as? ViewGroup)?.removeView(this) } },
            modifier = Modifier.fillMaxSize(),
            onRelease = { v -> (v.parent as? ViewGroup)?.removeView(v) },
        )
    }
}

private fun pause(v: WebView?) {
    // Pauses every video and audio element before onPause.
    v?.evaluateJavascript("document.querySelectorAll('video,audio').forEach(m=>m.pause())", null)
    v?.onPause()
}
