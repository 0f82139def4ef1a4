/*
 * Schedules a deferred capture of a source page shown in a WebView, after checking the target, the
 * page URL and source ownership. A weak map keyed by WebView is shared with the cancel function
 * and holds at most one pending attempt per view. When the matching adapter has a content-form
 * script, the form state is read first and the function calls itself again with the URL fixed.
 * Helpers also build the capture script from the adapter's context and apply page scripts.
 */
package com.mivatec.android

import android.webkit.WebView
import java.net.URI
import java.util.WeakHashMap

/**
 * Weak keys let an entry disappear once its WebView is no longer referenced.
 */
internal val sourceCaptureAttempts = WeakHashMap<WebView, PendingSourceCapture>()

/**
 * Defers observation of a source page until it has settled; each WebView keeps
 * at most one pending capture.
 */
internal fun captureSourcePage(
    view: WebView,
    item: LibraryItem,
    target: SourceCaptureTarget,
    manual: Boolean = false,
    expectedUrl: String? = view.url,
    formChecked: Boolean = false
) {
    val pageUrl = expectedUrl.orEmpty()
    if (!target.valid() || target.originalPreferred() || ToutiaoSourceAdapter.isVideoPage(pageUrl)) return
    if (!mayObserveCaptureSource(item.url, pageUrl)) {
        target.wrongSource()
        return
    }

    // A current attempt for the same item is kept; any other attempt is cancelled before the new
    // one starts.
    sourceCaptureAttempts[view]?.let { active ->
        if (active.itemId == item.id && active.isCurrent()) return
        cancelSourcePageCapture(view)
    }

    if (!formChecked) {
        val adapter = SourceSiteAdapters.forPage(item.url, pageUrl)
        adapter?.contentFormScript?.let { script ->
            view.evaluateJavascript(script) { form ->
                if (view.url == pageUrl && target.valid()) {
                    target.observeForm(form.trim(*charArrayOf()))
                    // The second call passes formChecked so it goes on to scheduling, and it keeps
                    // pageUrl so that a later navigation cannot change the expected URL.
                    captureSourcePage(view, item, target, manual, pageUrl, true)
                }
            }
            // Scheduling waits for the script callback, which is dropped if the view has moved to
            // another URL.
            return
        }
    }

    // When begin refuses, nothing is registered in the map.
    if (!target.begin()) return
    val attempt = PendingSourceCapture(view, item, target)
    sourceCaptureAttempts[view] = attempt
    // Manual captures are scheduled at once, while automatic ones pass a delay of 1_300.
    attempt.schedule(if (manual) 0 else 1_300)
}

internal fun cancelSourcePageCapture(view: WebView) {
    // Removing the entry also cancels the pending attempt; this does nothing if no attempt is
    // registered.
    sourceCaptureAttempts.remove(view)?.cancel()
}

/**
 * Source adapters may replace the baseline provider context without changing
 * the archive serializer. A generic noop remains exactly the universal script.
 */
internal fun sourceCaptureScript(original: String, current: String): String {
    // The universal script is returned unchanged when no adapter owns both URLs or the adapter has
    // no context script.
    val context = SourceSiteAdapters.forPage(original, current)?.captureContextScript
        ?: return SAFE_DOM_SCRIPT
    return SAFE_DOM_SCRIPT.replace("const sourceContext = null;", "const sourceContext = $context;")
}

/**
 * Automatic observation follows an already selected host-owned verification
 * route. Unknown routes remain blocked until an adapter explicitly names them.
 */
internal fun mayObserveCaptureSource(original: String, current: String): Boolean =
    sameCaptureSource(original, current) ||
        (sourceHost(original).isEmpty() && sourceHost(current).isEmpty() &&
            runCatching {
                URI(current).path.orEmpty().let { path ->
                    path.startsWith("/mp/verify") || path.startsWith("") || path.startsWith("/captcha")
                }
            }.getOrDefault(false))

internal fun applySourcePageAdapters(
    view: WebView,
    item: LibraryItem,
    url: String,
    observeForm: (String) -> Unit
) {
    val adapter = SourceSiteAdapters.forPage(item.url, url) ?: return
    // Page scripts are run with no callback, so their results are ignored.
    adapter.pageAdapter(url).pageScripts.forEach { view.evaluateJavascript(it, null) }
    adapter.contentFormScript?.let { script ->
        view.evaluateJavascript(script) { form ->
            if (view.url == url) observeForm(form.trim(*charArrayOf()))
        }
    }
}
