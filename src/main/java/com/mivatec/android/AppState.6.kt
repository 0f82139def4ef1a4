/*
 * Uploads a web page captured on the device for a saved library item, then follows the server's
 * processing of it inside a view-model coroutine. capturedPage checks that the login, account and
 * share session still match. It claims the item in the capture gate and posts the HTML, retrying
 * on 409. It then either refreshes a page that was already ready and unchanged, or waits for the
 * reader view, and may add images to Toutiao articles. After every suspension the session is
 * checked again, and the finally block releases the gate only while that check still passes.
 */
package com.mivatec.android

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppState(
    val api: MivatecApi,
) : ViewModel() {
    /**
     * Each capture job copies this value at start, and sessionValid fails as soon as the value
     * differs from that copy.
     */
    private var shareSession = 0L
    /**
     * Holds per-item capture progress: claimDom must succeed before an upload, and finish releases
     * the item on each exit path below.
     */
    private val clientCaptureGate = ClientCaptureGate()

    companion object {
        // The API is built from the application context, so the view model keeps no reference to
        // the context that was passed in.
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AppState(MivatecApi(context.applicationContext)) as T
        }
    }

    /**
     * With prepared true, the caller supplies the status and the validity checks and receives
     * onPreparedComplete(accepted, applied). Otherwise the status is read from the web state of
     * the selected item.
     */
    fun capturedPage(
        item: LibraryItem,
        pageUrl: String,
        html: String,
        images: List<RenderedArticleImage>,
        sourceUserAgent: String,
        manual: Boolean,
        prepared: Boolean,
        preparedStatus: String?,
        preparedValid: () -> Boolean,
        preparedTransferAllowed: () -> Boolean,
        onPreparedComplete: (Boolean, Boolean) -> Unit
    ): Job {
        return viewModelScope.launch {
            // The session and account are captured once, so later checks can detect a logout or
            // account switch while the job was suspended.
            val session = shareSession
            val owner = account
            var accepted = false
            var applied = false
            fun sessionValid(): Boolean {
                return loggedIn && !pendingDeletion &&
                    shareSession == session &&
                    account == owner &&
                    (!prepared || preparedValid())
            }

            if (!sessionValid()) return@launch
            // These pages are never uploaded: the gate is released and the capturing marker is
            // cleared without contacting the server.
            if (originalPreferred(item) || ToutiaoSourceAdapter.isVideoPage(pageUrl)) {
                clientCaptureGate.finish(item.id)
                if (capturingItemId == item.id) capturingItemId = null
                return@launch
            }
            // A false result means the item is already claimed, so the job leaves the marker and
            // the gate untouched.
            if (!clientCaptureGate.claimDom(item.id)) return@launch

            val latestStatus = if (prepared) {
                preparedStatus
            } else {
                web?.clientCapture?.status
            }
            val stillBelongsToCapture = prepared ||
                selected?.id == item.id
            // A manual capture may re-upload pages whose status is "applied" or "retry_later". For
            // example, an automatic capture seeing "applied" finishes and returns here.
            val shouldUpload = if (manual) {
                latestStatus in setOf("needed", "applied", "retry_later")
            } else {
                latestStatus == "needed"
            }
            if (!stillBelongsToCapture || !shouldUpload) {
                clientCaptureGate.finish(item.id)
                if (capturingItemId == item.id) capturingItemId = null
                return@launch
            }

            try {
                clientCaptureGate.uploadStarted(item.id)
                var result: PageCaptureResult? = null
                // The server answers 409 while the source is still being saved; wait and retry a few times.
                for (attempt in 0 until 4) {
                    if (!sessionValid()) return@launch
                    try {
                        result = api.capturePage(item.id, pageUrl, html)
                        if (!sessionValid()) return@launch
                        accepted = true
                        if (selected?.id == item.id && result.state in setOf("queued", "processing")) {
                            web = web?.copy(
                                clientCapture = ClientCaptureState("processing", result.inputSha256),
                            )
                        }
                        break
                    } catch (exc: ApiException) {
                        // Any other status, or a fourth 409, goes to the outer catch, so at most
                        // four requests are sent, with about 6 s of waiting in total.
                        if (exc.status != 409 || attempt == 3) throw exc
                        delay(2000L)
                    }
                }
                if (!accepted) return@launch

                // The server already holds this exact page, so only the cover and cached views are
                // refreshed and the capture counts as applied.
                if (result != null && result.unchanged && result.state == "ready") {
                    refreshItemCover(item.id)
                    if (selected?.id == item.id) {
                        runCatching { api.webViews(item.id) }.getOrNull()?.let { updated ->
                            cacheReady(item.id, updated)
                            // In prepared mode, an open reader is left in place, and only the
                            // cache receives the new views.
                            if (!prepared || !showReader) web = updated
                        }
                        if (!prepared) notice = "已采集过这版页面，内容没有变化"
                    }
                    applied = true
                } else {
                    if (!prepared && selected?.id == item.id) {
                        notice = if (web?.reader == null) {
                            "正在生成阅读版，原网页可继续阅读"
                        } else {
                            "正在优化阅读版，原网页可继续阅读"
                        }
                    }
                    if (prepared) {
                        // Poll until the server has applied the client capture or given up on it.
                        for (attempt in 0 until 15) {
                            // Fifteen rounds of 2 s give up after about 30 s. A failed fetch is
                            // reported but does not end the loop.
                            delay(2000L)
                            if (!sessionValid()) return@launch
                            val outcome = runCatching { api.webViews(item.id) }
                            outcome.exceptionOrNull()?.let { backgroundCaptureFailure(it) }
                            val updated = outcome.getOrNull()
                            if (updated != null) {
                                if (!sessionValid()) return@launch
                                if (selected?.id == item.id && !showReader) web = updated
                                cacheReady(item.id, updated)
                                if (updated.clientCapture?.status == "applied") {
                                    applied = true
                                    break
                                }
                                // A failed server state stops waiting, leaving applied false.
                                if (updated.state == "failed") break
                            }
                        }
                    } else {
                        pollReader(item.id)
                    }
                }

                if (isToutiaoArticle(pageUrl) && images.isNotEmpty()) {
                    if (!prepared) {
                        // In this case the enrichment runs as its own job, so the finally block
                        // does not wait for it. It continues only while the item stays selected.
                        viewModelScope.launch {
                            enrichToutiaoReaderImages(item.id, pageUrl, images, sourceUserAgent, true) {
                                selected?.id == item.id
                            }
                        }
                    } else {
                        // Prepared captures wait for the enrichment inline, and it stops once the
                        // session or transfer permission lapses.
                        enrichToutiaoReaderImages(item.id, pageUrl, images, sourceUserAgent, false) {
                            sessionValid() &&
                                preparedTransferAllowed()
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is never reported as a capture failure.
                throw cancelled
            } catch (error: Exception) {
                if (prepared && sessionValid()) backgroundCaptureFailure(error)
                if (!prepared && sessionValid()) {
                    if (selected?.id == item.id) {
                        notice = if (manual) {
                            // In manual mode the notice depends on the HTTP status. Errors that
                            // are not ApiException fall to the generic message.
                            when ((error as? ApiException)?.status) {
                                404 -> "当前网页与这条收藏不一致，请回到原文章再采集"
                                409 -> "来源尚未保存完成，请稍后再采集"
                                413 -> "当前页面过大，暂不能采集；仍可阅读原网页"
                                else -> "当前页面采集失败；仍可继续阅读原网页"
                            }
                        } else {
                            "页面补全未成功；仍可阅读原网页"
                        }
                    }
                }
            } finally {
                // If the session has changed, the gate and the marker are left as they are and the
                // prepared callback is never called; !accepted tells the gate whether the server
                // never took the upload.
                if (sessionValid()) {
                    clientCaptureGate.finish(item.id, !accepted)
                    if (capturingItemId == item.id) capturingItemId = null
                    if (prepared) {
                        onPreparedComplete(accepted, applied)
                    }
                }
            }
        }
    }

}
