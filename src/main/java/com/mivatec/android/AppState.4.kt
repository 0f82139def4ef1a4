package com.mivatec.android

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A ViewModel built only through factory, which hands it the application context so it never keeps
 * a reference to the caller's context. The sequence counters let async work check whether it is
 * still current before writing state.
 */
class AppState private constructor(context: Context) : ViewModel() {
    private val readingModes = ReadingModePreferences(context)
    /**
     * more() captures this value before its request and applies results, errors and the loading
     * flag only if it is unchanged afterwards.
     */
    private var listSequence = 0L
    /**
     * Bumped by open and openRelated; any coroutine that captured an older value stops without
     * touching the selection.
     */
    internal var selectionSequence = 0L
    val api: MivatecApi
    internal val clientCaptureGate: ClientCaptureGate
    /**
     * Reader states kept by item id, so open can show a reader at once without waiting for the
     * network.
     */
    private val readyReaders: LinkedHashMap<String, WebViewState>
    val items = mutableStateListOf<LibraryItem>()
    private val preparedReading: PreparedReading

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AppState(context.applicationContext) as T
        }
    }

    /**
     * Does nothing when there is no next cursor or a page load is already running.
     */
    fun more() = viewModelScope.launch {
        val cursor = nextCursor ?: return@launch
        if (loadingItems) return@launch
        val sequence = listSequence
        loadingItems = true
        moreError = null
        try {
            // The type, read and attention filters apply only to active items, "all" means no
            // filter, and a blank query is sent as null.
            val (page, next) = api.items(
                filter.takeIf { it != "all" && lifecycle == "active" },
                query.takeIf { it.isNotBlank() },
                cursor,
                lifecycle,
                readFilter.takeIf { it != "all" && lifecycle == "active" },
                attentionFilter && lifecycle == "active"
            )
            // Results of a list load that has since been replaced are dropped.
            if (sequence == listSequence) {
                // known.add returns false for ids already listed and for repeats inside the page.
                // For example, with items a,b and a page b,c,c, only one c is appended.
                val known = items.mapTo(HashSet()) { it.id }
                val before = items.size
                items.addAll(page.filter { known.add(it.id) })
                nextCursor = next
                // A returned cursor equal to the one sent means no progress, so a retry message is
                // shown while the cursor stays in place.
                if (next == cursor) moreError = "暂时无法继续加载，请重试"
                if (BuildConfig.DEBUG) Log.d("MivaTecPaging", "appended=${items.size - before} total=${items.size} hasNext=${next != null}")
            }
        } catch (e: Exception) {
            if (sequence == listSequence) {
                moreError = "加载未完成，点此重试"
                // A 401 goes to fail, on top of the retry message.
                if (e is ApiException && e.status == 401) fail(e)
            }
        } finally {
            // If a newer list load has started, that load owns the flag, so it is left alone here.
            if (sequence == listSequence) loadingItems = false
        }
    }

    fun open(item: LibraryItem) {
        // Reopening the shown item is ignored only when no other open is pending; otherwise the
        // open goes ahead.
        if (selected?.id == item.id && pendingSelectionId == null) return
        preparedReading.foregroundOpening(item.id)
        selectionSequence += 1L
        val versionedSequence = selectionSequence
        val readerRequestedAt = SystemClock.elapsedRealtime()
        error = null
        if (item.kind == "link" && item.lifecycle == "active") {
            val memoryReader = readyReaders[item.id]
            // Without a reader preference the item opens at once; with one, it opens only if a
            // cached reader exists, else it waits as pending.
            val readerWanted = readingModes.prefersReader(account, item.id, originalPreferred(item))
            if (!readerWanted) presentOpened(item, memoryReader)
            else if (memoryReader != null) presentOpened(item, memoryReader)
            else pendingSelectionId = item.id
            if (memoryReader == null && readerWanted) {
                // Show the item without a reader if the reader state is slow to arrive.
                viewModelScope.launch {
                    // The item opens without a reader after 800 ms if this open is still current
                    // and still pending.
                    delay(800)
                    if (selectionSequence == versionedSequence && pendingSelectionId == item.id) {
                        presentOpened(item, null)
                    }
                }
            }
            viewModelScope.launch {
                val result = runCatching { api.webViews(item.id) }
                // A newer selection discards this response, including any 401.
                if (selectionSequence != versionedSequence) return@launch
                (result.exceptionOrNull() as? ApiException)?.let {
                    if (it.status == 401) return@launch fail(it)
                }
                if (BuildConfig.DEBUG) {
                    val readyMs = SystemClock.elapsedRealtime() - readerRequestedAt
                    Log.d("MivaTecOpen", "reader-state-ms=$readyMs ready=${result.getOrNull()?.reader != null}")
                }
                // A fresh fetch wins, and the cached state is the fallback when the request
                // failed.
                val final = result.getOrNull() ?: memoryReader
                result.getOrNull()?.let { cacheReady(item.id, it) }
                // If the item was already shown, only web is updated, and a notice appears when a
                // reader newly arrived.
                if (item.id == pendingSelectionId) presentOpened(item, final) else {
                    val readerArrivedInBackground = web?.reader == null && final?.reader != null
                    web = final
                    if (!originalPreferred(item) && readerArrivedInBackground) notice = "阅读版已就绪，可切换查看"
                }
                if (!originalPreferred(item) && result.isFailure && web?.reader == null) {
                    notice = "暂不能读取阅读版，已打开原网页"
                }
                // A not-started reader and a queued or processing one are polled by different
                // loops, and only when the item is not set to prefer the original.
                if (!originalPreferred(item) && web?.reader == null && web?.state == "not_started") {
                    viewModelScope.launch { notStartedReader(item, versionedSequence) }
                } else if (!originalPreferred(item) && web?.state in listOf("queued", "processing")) {
                    viewModelScope.launch { queuedReader(item) }
                }
                // Marked read only after the state fetch finishes, and skipped if the open went
                // stale or hit a 401.
                if (item.readState != "read") markRead(item)
            }
        } else {
            presentOpened(item, null)
            if (item.lifecycle == "active" && item.readState != "read") markRead(item)
        }
    }

    /**
     * Polls every 8 s up to 45 times. It checks the selection before and after each fetch, since
     * both the delay and the request suspend.
     */
    private suspend fun notStartedReader(item: LibraryItem, versionedSequence: Long) {
        repeat(45) {
            delay(8000)
            if (selectionSequence != versionedSequence || selected?.id != item.id) return
            val next = runCatching { api.webViews(item.id) }.getOrNull()
            if (selectionSequence != versionedSequence || selected?.id != item.id) return
            // A failed fetch gives null and polling continues; only a reader or an error state
            // ends it early.
            if (next?.reader != null || next?.state == "error") {
                web = next
                next?.let { cacheReady(item.id, it) }
                notice = if (next?.reader != null) "阅读版已就绪，可切换查看" else "阅读版生成失败，可查看原网页"
                return
            }
        }
        // Reached only after all 45 tries found neither a reader nor an error.
        notice = "阅读版仍在生成，可查看原网页或稍后重试"
    }

    /**
     * Polls every 10 s up to 36 times, checking only the selected id and not the sequence. Failed
     * fetches skip to the next round.
     */
    private suspend fun queuedReader(item: LibraryItem) {
        repeat(36) {
            delay(10000)
            if (selected?.id != item.id) return
            val next = runCatching { api.webViews(item.id) }.getOrNull()
                ?: return@repeat
            if (selected?.id != item.id) return
            web = next
            cacheReady(item.id, next)
            if (next.reader != null) {
                // If the item is still pending, no notice is set.
                notice = if (item.id == pendingSelectionId) null else "阅读版已就绪，可切换查看"
                return
            }
            if (next.state == "error") {
                notice = "阅读版生成失败，可稍后重试"
                return
            }
        }
    }

    /**
     * The reader is shown only if the state has one and the reading mode prefers it. Clearing
     * pendingSelectionId ends the 800 ms fallback wait.
     */
    private fun presentOpened(item: LibraryItem, preferred: WebViewState?) {
        clientCaptureGate.opened(item.id)
        web = preferred
        showReader = preferred?.reader != null &&
            readingModes.prefersReader(account, item.id, originalPreferred(item))
        selected = item
        pendingSelectionId = null
    }

    fun openRelated(id: String) {
        selectionSequence += 1L
        val versionedSequence = selectionSequence
        // Setting pending before the fetch stops open from returning early if this item is already
        // selected.
        pendingSelectionId = id
        viewModelScope.launch {
            try {
                val related = api.item(id)
                // The fetched item goes through open only if no newer selection started in the
                // meantime.
                if (versionedSequence == selectionSequence) open(related)
            } catch (e: Exception) {
                if (versionedSequence == selectionSequence) {
                    pendingSelectionId = null
                    notice = "关联收藏暂时无法打开"
                }
            }
        }
    }
}
