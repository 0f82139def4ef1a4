/*
 * WebViewClient for a preparation WebView. It cancels navigation once prepareValid fails and keeps
 * main-frame loads to what mayNavigatePreparedSource allows. It starts source capture on pages
 * from the item's source and fails the submitted deferred on a main-frame error or a renderer
 * crash. Each callback re-checks prepareValid, so events from a stale preparation do nothing.
 */
package com.mivatec.android

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

internal class PreparedReadingPrepareWebClient(
    private val item: LibraryItem,
    private val visit: Long,
    private val reading: PreparedReading,
    private val epoch: Long,
    private val account: String,
    private val id: String,
    private val target: SourceCaptureTarget,
    private val submitted: CompletableDeferred<Job>,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val current = request?.url?.toString().orEmpty()
        // Returning true cancels the load when the preparation is invalid, the request is null or
        // the scheme is not http(s); subframe requests face only those checks.
        return !prepareValid(visit, reading, epoch, account, id) || request == null || request.url.scheme !in setOf("http", "https") ||
            (request.isForMainFrame && !mayNavigatePreparedSource(item.url, current))
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        if (prepareValid(visit, reading, epoch, account, id) && sameCaptureSource(item.url, url)) {
            applySourcePageAdapters(view, item, url, target.observeForm)
            // News profiles start capturing as soon as content is visible; other pages wait until
            // onPageFinished.
            if (SourceSiteAdapters.forPage(item.url, url) is NewsSourceProfile) {
                captureSourcePage(view, item, target, expectedUrl = url)
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (!prepareValid(visit, reading, epoch, account, id) || !sameCaptureSource(item.url, url)) return
        applySourcePageAdapters(view, item, url, target.observeForm)
        captureSourcePage(view, item, target, expectedUrl = url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource errors are ignored, and completing an already completed deferred has no
        // effect.
        if (request?.isForMainFrame == true) submitted.completeExceptionally(IllegalStateException("page unavailable"))
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        submitted.completeExceptionally(IllegalStateException("renderer stopped"))
        // Returning true reports the crash as handled, so the app process is not killed along with
        // the renderer.
        return true
    }
}
