/*
 * Serves the office reader in a WebView from app assets and the local file, blocking every other
 * request and all navigation. A shared active flag gates request serving and the reader start.
 * Once the index page loads, the reader receives the format and saved progress.
 */
package com.mivatec.android

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class LocalOfficeClient internal constructor(
    private val active: AtomicBoolean,
    private val file: File,
    private val context: Context,
    private val format: String,
    private val preferences: SharedPreferences,
    private val key: String,
    private val errorState: MutableState<String?>,
) : WebViewClient() {

    /**
     * Returning true cancels every navigation, so the page cannot leave the locally served reader.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean = true

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Requests after deactivation, non-GET methods or URLs rejected by isLocalOfficeRequest
        // get an empty 403 and never reach the network.
        if (!active.get() || request.method != "GET" ||
            !isLocalOfficeRequest(request.url.toString())
        ) return WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Blocked",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
        )

        val resource = request.url.path.orEmpty().removePrefix("/")
        // For example, /style.css becomes style.css and is served as text/css, while any name
        // without an html or css ending is typed as JavaScript.
        val mime = when {
            resource == "original" -> "application/octet-stream"
            resource.endsWith(".html") -> "text/html"
            resource.endsWith(".css") -> "text/css"
            else -> "application/javascript"
        }

        return try {
            WebResourceResponse(
                mime,
                "UTF-8",
                200,
                "OK",
                mapOf("Cache-Control" to "no-store"),
                if (resource == "original") {
                    // The name original maps to the document being read; other names come from the
                    // office-reader asset folder, and a missing asset or unreadable file yields an
                    // empty 404.
                    file.inputStream()
                } else {
                    context.assets.open("office-reader/$resource")
                },
            )
        } catch (_: Exception) {
            WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (!active.get() || url != "https://local-office.reader.example/index.html") return

        // Progress stored under the key plus :office falls back to an empty object when absent or
        // rejected by sanitizeOfficeProgress.
        val configuration = JSONObject()
            .put("format", format)
            .put(
                "progress",
                JSONObject(
                    sanitizeOfficeProgress(
                        preferences.getString("$key:office", "{}").orEmpty(),
                    ) ?: "{}",
                ),
            )
        view.evaluateJavascript("startReader($configuration)", null)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Clearing active stops further serving; returning true marks the crash as handled so the
        // app is not killed.
        active.set(false)
        errorState.value = "文件阅读暂时中断，原文件仍已保存；可以重新尝试。"
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
        return true
    }
}
