/*
 * Drives one library item's source page in a WebView, with the caller sharing its state through
 * the Ref holders. onPageStarted records when navigation began. The commit and finish callbacks
 * then restore the scroll position and clear history once each, run the page adapters, and capture
 * the rendered source. shouldOverrideUrlLoading keeps web navigation inside the WebView and hands
 * app links to onExternalAppLink, but only after a user tap. After such a hand-off it blocks
 * self-started redirects for a while.
 */
package com.mivatec.android

import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are mutable cells shared with the creator, so flags and timestamps set here
 * persist across callbacks and between pages.
 */
internal class SourceWebViewClient(
    private val navigationStartedAt: Ref.LongRef,
    private val item: LibraryItem,
    private val initialPositionRestored: Ref.BooleanRef,
    private val restoreY: Int,
    private val state: AppState,
    private val onVisible: () -> Unit,
    private val historyReset: Ref.BooleanRef,
    private val lastTapAt: Ref.LongRef,
    private val appActionTapAt: Ref.LongRef,
    private val blockAutoRedirectUntil: Ref.LongRef,
    private val onExternalAppLink: (Uri) -> Unit,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        (view as? ReadingWebView)?.resetResizeAnchors()
        // Read back in onPageCommitVisible to log the time to first commit.
        navigationStartedAt.element = SystemClock.elapsedRealtime()
        if (BuildConfig.DEBUG) {
            Log.d(
                "MivaTecSourceNav",
                "page-start host=${Uri.parse(url.orEmpty()).host.orEmpty()}",
            )
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        // Ignores callbacks when the view is no longer bound to this item, or when the URL differs
        // from the view's current one, as with an intermediate redirect.
        if (view?.tag != item.id || view.url != url) return
        // Whichever of commit or finish fires first restores the scroll position; the flag keeps
        // later loads from jumping back to restoreY.
        if (!initialPositionRestored.element) {
            view.scrollTo(0, restoreY)
            initialPositionRestored.element = true
        }
        if (BuildConfig.DEBUG) {
            Log.d(
                "MivaTecOpen",
                "source-first-commit-ms=${SystemClock.elapsedRealtime() - navigationStartedAt.element}",
            )
        }
        url?.let { committedUrl ->
            applySourcePageAdapters(view, item, committedUrl) { state.observeSourceForm(item, it) }
            // Capture happens here only for news profiles; onPageFinished captures any page from
            // the same source.
            if (sameCaptureSource(item.url, committedUrl) && SourceSiteAdapters.forPage(item.url, committedUrl) is NewsSourceProfile) {
                captureRenderedSource(view, item, state, url = committedUrl)
            }
        }
        onVisible()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Failed subresources are ignored; only a failed main document shows the notice.
        if (request?.isForMainFrame == true) {
            onVisible()
            state.notice = "原网页暂时无法打开；可试试系统浏览器"
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (view?.tag != item.id || view.url != url) return
        // Runs once, on the first finished load, so the back stack does not hold pages from before
        // it.
        if (!historyReset.element) {
            view.clearHistory()
            historyReset.element = true
        }
        if (!initialPositionRestored.element) {
            view.scrollTo(0, restoreY)
            initialPositionRestored.element = true
        }
        url?.let { applySourcePageAdapters(view, item, it) { form -> state.observeSourceForm(item, form) } }
        if (url != null && isToutiaoPage(item.url, url)) {
            // The repair runs 1300 ms after finish, not immediately.
            view.postDelayed(
                { repairRenderedToutiaoImages(view, item, state, url) },
                1300,
            )
        }
        if (url == null || !sameCaptureSource(item.url, url)) return
        captureRenderedSource(view, item, state, url = url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // With no request URL, the load is blocked.
        val uri = request?.url ?: return true
        if (BuildConfig.DEBUG && request.isForMainFrame) {
            Log.d(
                "MivaTecSourceNav",
                "navigate scheme=${uri.scheme.orEmpty()} host=${uri.host.orEmpty()} gesture=${request.hasGesture()}",
            )
        }
        if (!request.isForMainFrame) {
            // In subframes, http and https load normally and every other scheme is blocked, with
            // no external hand-off.
            return uri.scheme !in listOf("http", "https")
        }
        val now = SystemClock.elapsedRealtime()
        // Counts as a tap if the request has a gesture or a tap came within 2000 ms. For example,
        // a tap at 10000 and navigation at 11500 gives 1500, which counts; a lastTapAt of 0 gives
        // a large difference, which does not.
        val userTap = request.hasGesture() || (now - lastTapAt.element in 0..2000)
        if (uri.scheme == "https" || uri.scheme == "http") {
            val appUrl = toutiaoAppRoute(item.url, uri.toString())
            if (appUrl != null) {
                if (userTap && canonicalToutiaoContentUrl(item.url) != null) {
                    // Falls back to now when no tap was recorded, then opens a 15-second window
                    // that blocks self-started redirects.
                    appActionTapAt.element = lastTapAt.element.takeIf { it > 0 } ?: now
                    blockAutoRedirectUntil.element = now + 15_000
                    // The script returns a JSON string, so "open" arrives quoted; the link opens
                    // only if this item is still bound to the view and still selected.
                    view?.evaluateJavascript(TOUTIAO_DECIDE_APP_ATTEMPT_SCRIPT) { decision ->
                        if (view.tag == item.id && state.selected?.id == item.id && decision == "\"open\"") {
                            onExternalAppLink(Uri.parse(appUrl))
                        }
                    }
                } else if (userTap) {
                    appActionTapAt.element = lastTapAt.element.takeIf { it > 0 } ?: now
                    blockAutoRedirectUntil.element = now + 15_000
                    onExternalAppLink(Uri.parse(appUrl))
                }
                // App routes never load in the WebView, whether or not they were handed off.
                return true
            }
            // Swallow redirects the page starts on its own shortly after an app hand-off.
            return now < blockAutoRedirectUntil.element && lastTapAt.element <= appActionTapAt.element
        }
        // Non-web schemes without a tap are blocked silently.
        if (request.isForMainFrame && userTap) {
            if (isSupportedExternalAppLink(uri)) {
                if (canonicalToutiaoContentUrl(item.url) != null) {
                    appActionTapAt.element = lastTapAt.element.takeIf { it > 0 } ?: now
                    blockAutoRedirectUntil.element = now + 15_000
                    view?.evaluateJavascript(TOUTIAO_DECIDE_APP_ATTEMPT_SCRIPT) { decision ->
                        if (view.tag == item.id && state.selected?.id == item.id && decision == "\"open\"") {
                            onExternalAppLink(uri)
                        }
                    }
                } else {
                    appActionTapAt.element = lastTapAt.element.takeIf { it > 0 } ?: now
                    blockAutoRedirectUntil.element = now + 15_000
                    onExternalAppLink(uri)
                }
            } else {
                state.notice = "无法打开此应用链接；可用浏览器打开原网页"
            }
        }
        // Non-web schemes are never loaded in the WebView.
        return true
    }
}
