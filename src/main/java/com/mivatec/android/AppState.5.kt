/*
 * Coordinates reading and page capture for the selected library item, keeping its web-view state,
 * a user notice and the id of the item being captured. pollReader refreshes the web state until a
 * reader version appears or changes. Page capture runs through ClientCaptureGate:
 * prepareManualPageCapture fetches fresh state and then calls onReady, beginPageCapture registers
 * the capture and records capturingItemId, and the abandon methods release it so a retry can
 * start.
 */
package com.mivatec.android

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppState(
    val api: MivatecApi,
    internal val clientCaptureGate: ClientCaptureGate,
) : ViewModel() {
    companion object {
        /**
         * The application context is passed so the API object does not hold the caller's
         * shorter-lived context.
         */
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AppState(MivatecApi(context.applicationContext), ClientCaptureGate()) as T
        }
    }

    /**
     * Makes at most 15 attempts two seconds apart, about 30 seconds in all, and stops early when
     * the reader appears or changes, the state is "failed", or another item is selected.
     */
    suspend fun pollReader(id: String) {
        repeat(15) {
            if (selected?.id == id && originalPreferred(selected!!)) return
            delay(2000)
            // The selection is checked again after each suspension because the user may switch
            // items during the delay or the request.
            if (selected?.id != id) return
            // A failed request is ignored but still uses up one of the 15 attempts.
            val state = runCatching { api.webViews(id) }.getOrNull()
            if (state != null) {
                if (selected?.id != id) return
                val hadReader = web?.reader != null
                val previousReaderVersion = web?.readerVersion
                // If readerVersion was "1" and the new state reports "2", readerUpdated is true.
                // If the new version is null, nothing is announced and polling continues.
                val becameReady = !hadReader && state.reader != null
                val readerUpdated = hadReader &&
                    previousReaderVersion != state.readerVersion &&
                    state.readerVersion != null
                web = state
                cacheReady(id, state)
                if (becameReady) {
                    refreshItemCover(id)
                    notice = "阅读版已就绪，可切换查看"
                    return
                }
                if (readerUpdated) {
                    refreshItemCover(id)
                    notice = "阅读版已更新"
                    return
                }
                if (state.state == "failed") return
            }
        }
    }

    /** 为当前选中的作品登记一次采集；返回 true 表示已登记。 */
    fun beginPageCapture(item: LibraryItem, manual: Boolean = false): Boolean {
        if (selected?.id != item.id) return false
        if (originalPreferred(item)) {
            if (manual) notice = "这类内容直接在原网页查看，无需补采"
            return false
        }
        // When the state has no capture information, an empty status is passed to the gate.
        val clientStatus = web?.clientCapture?.status.orEmpty()
        val started = if (manual) clientCaptureGate.beginManual(item.id, clientStatus) else clientCaptureGate.begin(item.id, clientStatus)
        if (started) {
            capturingItemId = item.id
        } else if (manual) {
            val unsupported = web?.clientCapture?.serverSupported == false
            notice = when {
                unsupported -> "采集功能尚未在服务端启用，请稍后重试"
                clientStatus == "processing" -> "当前页面正在处理中，请稍后再采集"
                else -> "当前页面暂不能采集"
            }
        }
        return started
    }

    internal fun reopenCaptureGate(id: String) {
        clientCaptureGate.opened(id)
    }
    internal fun backgroundCaptureFailure(exc: Throwable) {
        // Only an expired session or an account pending deletion is escalated to fail; all other
        // background errors are dropped.
        if (exc is ApiException && (accountSessionExpired(exc.status, exc.code) || exc.code == "ACCOUNT_PENDING_DELETION")) fail(exc)
    }

    /** 为未选中的作品重新开放并登记一次采集；返回 true 表示已登记。 */
    internal fun beginPreparedPageCapture(item: LibraryItem, status: String): Boolean {
        // This path serves only items that are not selected; the selected item goes through
        // beginPageCapture.
        if (!loggedIn || pendingDeletion || selected?.id == item.id || originalPreferred(item)) return false
        // The gate is reopened first so that begin can register this item again.
        clientCaptureGate.opened(item.id)
        return clientCaptureGate.begin(item.id, status)
    }

    /** 记录采集前看到的来源形态。 */
    internal fun observePreparedSourceForm(item: LibraryItem, form: String) {
        rememberSourceForm(item, form)
    }

    /** 手动采集前重新获取网页状态，成功且作品仍被选中时调用 onReady。 */
    fun prepareManualPageCapture(item: LibraryItem, onReady: () -> Unit) {
        if (originalPreferred(item) || selected?.id != item.id || capturingItemId == item.id) return
        // The id is set before launching so that repeated calls return early at the guard above.
        capturingItemId = item.id
        viewModelScope.launch {
            val result = runCatching { api.webViews(item.id) }
            // If the selection changed during the fetch, the result is discarded and onReady is
            // never called.
            if (selected?.id != item.id) {
                if (capturingItemId == item.id) capturingItemId = null
                return@launch
            }
            if (capturingItemId == item.id) capturingItemId = null
            if (result.isSuccess) {
                web = result.getOrThrow()
                onReady()
            } else {
                notice = "暂不能检查采集状态，请稍后再试"
            }
        }
    }

    /** 结束采集并清理进行态，允许重试。 */
    fun abandonPageCapture(itemId: String, manual: Boolean = false) {
        clientCaptureGate.finish(itemId)
        if (capturingItemId == itemId) capturingItemId = null
        if (manual) notice = "未取得可采集的正文；请等页面加载完成后再试"
    }
    /** 放弃尚未取得正文的采集并清理进行态。 */
    fun abandonPendingPageCapture(itemId: String) {
        // The in-progress id is cleared only when the gate confirms it dropped a capture that was
        // still waiting for its DOM.
        if (clientCaptureGate.abandonPendingDom(itemId) && capturingItemId == itemId) capturingItemId = null
    }
}
