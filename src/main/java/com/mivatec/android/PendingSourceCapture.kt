/*
 * Polls a WebView on a delay until its page yields capturable HTML, then hands the HTML, the image
 * list and the user agent to the target. Each tick first checks that this attempt is still the one
 * registered for the view in sourceCaptureAttempts. An optional site form script runs next, then
 * the capture script, whose JSON result the readiness tracker judges as WAIT (retry in 600 ms),
 * STOP or ACCEPT. Every exit goes through finish, which unregisters the attempt, drops the pending
 * tick and, when asked, tells the target to abandon. The view is held weakly, so a pending capture
 * does not keep it alive.
 */
package com.mivatec.android

import android.os.SystemClock
import android.webkit.WebView
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

internal class PendingSourceCapture(
    view: WebView,
    private val item: LibraryItem,
    private val target: SourceCaptureTarget,
) {
    private val reference = WeakReference(view)
    private val readiness = SourceCaptureReadiness(SystemClock.elapsedRealtime())
    /**
     * A single Runnable instance is kept so that cancel removes exactly the callback that schedule
     * posted.
     */
    private val tick = Runnable { inspect() }
    private var cancelled = false

    val itemId: String
        get() = item.id

    /**
     * Identity (===) matters here: once a newer attempt is stored for the same view, this one
     * stops being current, even if it has not been cancelled.
     */
    fun isCurrent(): Boolean =
        !cancelled && target.valid() && reference.get()?.let { view ->
            sourceCaptureAttempts.get(view) === this
        } == true

    fun cancel() {
        cancelled = true
        reference.get()?.removeCallbacks(tick)
    }

    private fun finish(notify: Boolean) {
        val view = reference.get()
        // Unregisters only if the map still holds this instance, so a stale attempt never removes
        // its replacement.
        if (view?.let(sourceCaptureAttempts::get) === this) sourceCaptureAttempts.remove(view)
        cancel()
        // notify is true for dead ends such as expiry, an unsupported page or a failed post; stale
        // attempts pass false and leave the target alone.
        if (notify && target.valid()) target.abandon()
    }

    fun schedule(delay: Long) {
        val view = reference.get()
        if (!isCurrent()) return finish(false)
        // postDelayed returns false when the tick cannot be queued, and a collected view gives
        // null; both abandon the target instead of leaving it waiting.
        if (view?.postDelayed(tick, delay) != true) finish(true)
    }

    private fun inspect() {
        if (!isCurrent()) return finish(false)
        val view = reference.get() ?: return
        val url = view.url.orEmpty()
        if (readiness.expired(SystemClock.elapsedRealtime())) return finish(true)
        if (!mayObserveCaptureSource(item.url, url) || target.originalPreferred() || ToutiaoSourceAdapter.isVideoPage(url)) return finish(true)
        val formScript = SourceSiteAdapters.forPage(item.url, url)?.contentFormScript
        if (formScript != null) {
            view.evaluateJavascript(formScript) { raw ->
                if (!isCurrent()) return@evaluateJavascript finish(false)
                // A navigation while the script ran means its result belongs to the old URL, so
                // polling restarts instead of using it.
                if (view.url != url) return@evaluateJavascript schedule(600)
                target.observeForm(raw.trim('"'))
                if (target.originalPreferred()) finish(true) else extract(view, url)
            }
        } else extract(view, url)
    }

    private fun extract(view: WebView, url: String) {
        view.evaluateJavascript(sourceCaptureScript(item.url, url)) { raw ->
            if (!isCurrent()) return@evaluateJavascript finish(false)
            if (view.url != url) return@evaluateJavascript schedule(600)
            // The script result arrives as a JSON-encoded string holding the JSON object.
            val result = runCatching { JSONObject(JSONArray("[$raw]").getString(0)) }.getOrNull()
            // A parse failure leaves result null, so html, url and state all read as empty
            // strings.
            val pageHtml = result?.optString("html").orEmpty()
            val pageUrl = result?.optString("url").orEmpty()
            val state = result?.optString("state").orEmpty()
            when (readiness.observe(state, pageHtml, result?.optBoolean("settle") == true, SystemClock.elapsedRealtime())) {
                CaptureReadiness.WAIT -> return@evaluateJavascript schedule(600)
                CaptureReadiness.STOP -> return@evaluateJavascript finish(true)
                CaptureReadiness.ACCEPT -> Unit
            }
            // Rejects a result whose reported URL differs from the view's current URL or falls
            // outside the item's capture source.
            if (pageUrl != view.url || !sameCaptureSource(item.url, pageUrl)) return@evaluateJavascript finish(true)
            val images = renderedArticleImages(result?.optJSONArray("images"))
            // finish runs before submit, so the attempt is already unregistered and its tick
            // removed when the target receives the page.
            finish(false)
            target.submit(pageUrl, pageHtml, images, view.settings.userAgentString)
        }
    }
}
