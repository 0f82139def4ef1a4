package com.mivatec.android

import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Captures the original page shown for the selected item and hands it to AppState. The capture
 * stays valid only while the item is still selected.
 */
internal fun captureRenderedSource(
    view: WebView,
    item: LibraryItem,
    state: AppState,
    manual: Boolean = false,
    url: String? = view.url,
) {
    val target = SourceCaptureTarget(
        valid = { state.selected?.id == item.id },
        originalPreferred = { state.originalPreferred(item) },
        observeForm = { form -> state.observeSourceForm(item, form) },
        begin = { state.beginPageCapture(item, manual) },
        abandon = { state.abandonPageCapture(item.id, manual) },
        submit = { pageUrl, html, images, userAgent ->
            state.capturedPage(
                item, pageUrl, html, images, userAgent, manual,
                prepared = false,
                preparedStatus = null,
                preparedValid = { true },
                preparedTransferAllowed = { true },
                onPreparedComplete = { _, _ -> },
            )
        },
        // Only a requested capture explains why a page of another source is not taken.
        wrongSource = { if (manual) state.notice = "当前网页与这条收藏不一致，请回到原文章再采集" },
    )
    captureSourcePage(view, item, target, manual, url)
}

/** A Toutiao article page of the item's own source, the only kind whose images are repaired. */
internal fun isToutiaoPage(original: String, current: String): Boolean =
    isToutiaoArticle(current) && sameCaptureSource(original, current)

/**
 * Reads the images the Toutiao page has rendered and lets AppState fill in the reader images
 * the server could not fetch. Output from a view that moved on is dropped.
 */
internal fun repairRenderedToutiaoImages(view: WebView, item: LibraryItem, state: AppState, url: String) {
    if (view.tag != item.id || view.url != url || state.selected?.id != item.id) return
    view.evaluateJavascript(TOUTIAO_RENDERED_IMAGES_SCRIPT) { raw ->
        if (view.tag != item.id || view.url != url || state.selected?.id != item.id) return@evaluateJavascript
        // The script result arrives as a JSON-encoded string holding the JSON object.
        val result = runCatching { JSONObject(JSONArray("[$raw]").getString(0)) }.getOrNull()
        val images = renderedArticleImages(result?.optJSONArray("images"))
        if (images.isNotEmpty()) state.repairReaderImages(item, url, images, view.settings.userAgentString)
    }
}
