/*
 * Drives the reader WebView. Requests under /asset/ on the reader host are answered with bytes
 * fetched through state.api, and taps go to the image, app-link or web-link callbacks. The page is
 * revealed once it loads, and the ready flag shared with the caller makes that happen once.
 */
package com.mivatec.android

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import kotlin.jvm.internal.Ref

internal class ReaderWebViewClient(
    private val ready: Ref.BooleanRef,
    private val contentKey: String,
    private val baseUrl: String,
    private val restoreY: Int,
    private val startedAt: Long,
    private val onVisible: () -> Unit,
    private val state: AppState,
    private val onImage: (String) -> Unit,
    private val onExternalAppLink: (Uri) -> Unit,
    private val onWebLink: (Uri) -> Unit
) : WebViewClient() {
    override fun onPageCommitVisible(view: WebView?, url: String?) { reveal(view, url) }
    override fun onPageFinished(view: WebView?, url: String?) { reveal(view, url) }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val uri = request?.url ?: return null
        // Returning null lets the WebView fetch any other host itself.
        if (uri.host != "reader.mivatec.invalid") return null
        // Only /asset/ paths whose last segment is 36 lowercase hex digits or dashes are served
        // here; anything else falls through to null.
        val imageId = uri.path.orEmpty()
            .takeIf { it.startsWith("/asset/") }
            ?.let { uri.lastPathSegment.orEmpty() }
            ?.takeIf { it.matches(Regex("[a-f0-9-]{36}")) }
            ?: return null
        return try {
            val bytes = state.api.assetBytes(imageId)
            // The type comes from the leading bytes alone: a 10-byte body starting with 0x89 is
            // served as image/png, and a body that matches nothing as application/octet-stream.
            val mime = when {
                bytes.size >= 8 && bytes[0] == 0x89.toByte() -> "image/png"
                bytes.size >= 3 && bytes[0] == 0xff.toByte() -> "image/jpeg"
                bytes.size >= 4 &&
                    String(bytes.copyOfRange(0, 4), Charsets.UTF_8) == "RIFF" -> "image/webp"
                else -> "application/octet-stream"
            }
            WebResourceResponse(
                mime,
                null,
                200,
                "OK",
                mapOf("Cache-Control" to "no-store"),
                ByteArrayInputStream(bytes)
            )
        } catch (error: Exception) {
            // Any failure yields an empty 503 rather than an exception, and the logged status is 0
            // unless the error is an ApiException.
            if (BuildConfig.DEBUG) Log.d(
                "MivaTecImage",
                "reader-asset-failed status=${(error as? ApiException)?.status ?: 0}"
            )
            WebResourceResponse(
                "text/plain",
                "UTF-8",
                503,
                "Unavailable",
                mapOf("Cache-Control" to "no-store"),
                ByteArrayInputStream(ByteArray(0))
            )
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return true
        // On the reader host, /image/ links never navigate, and other paths load in place.
        if (uri.host == "reader.mivatec.invalid") {
            if (uri.path.orEmpty().startsWith("/image/")) {
                if (request.isForMainFrame && request.hasGesture()) {
                    uri.lastPathSegment?.let(onImage)
                }
                return true
            }
            return false
        }
        // Off-host links never load here; only main-frame gestures reach a handler, and other
        // requests are dropped silently.
        if (request.isForMainFrame && request.hasGesture()) {
            when {
                isSupportedExternalAppLink(uri) -> onExternalAppLink(uri)
                uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() -> onWebLink(uri)
                else -> state.notice = "无法打开此链接；可从阅读操作中打开原网页"
            }
        }
        return true
    }

    // Shows the reader once, when the page for the current content has loaded.
    private fun reveal(view: WebView?, url: String?) {
        // Both page callbacks land here, so this skips repeats and stale loads whose tag or url no
        // longer match the current content.
        if (ready.element || view?.tag != contentKey || url != baseUrl) return
        // The scroll is restored before onVisible so the reader appears at its saved position.
        view.scrollTo(0, restoreY)
        ready.element = true
        if (BuildConfig.DEBUG) {
            Log.d(
                "MivaTecOpen",
                "reader-first-commit-ms=${SystemClock.elapsedRealtime() - startedAt}"
            )
        }
        onVisible()
    }
}
