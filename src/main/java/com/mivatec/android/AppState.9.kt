/*
 * Runs per-item library actions on the view model: saving notes, trashing, restoring, permanently
 * deleting, and retrying saves or voice conversion. Each action is launched in viewModelScope and
 * calls api. On success it sets notice and then either swaps the returned item in place or calls
 * refresh; any exception goes to fail. replace keeps items and selected in step, and closeItem
 * resets the selection state when the affected item is the open one.
 */
package com.mivatec.android

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// This file shows part of the AppState class: the note, trash, restore, delete and retry actions,
// and the helpers that refresh a cover and replace an item. The rest of the class is in other parts.
// Members used here but declared elsewhere:
//   val account: String
//   var selected: LibraryItem?
//   private var pendingSelectionId: String?
//   private var web: WebViewState?
//   var showReader: Boolean
//   var notice: String
//   fun fail(exc: Throwable)
//   fun refresh()
//   internal fun collectShared(text: String, incoming: IncomingShare? = null): Job
class AppState : ViewModel() {
    private var coverSession = 0L
    private var selectionSequence = 0L
    lateinit var api: MivatecApi
        private set
    /**
     * Compose snapshot list, so UI reading it recomposes when replace assigns an element.
     */
    private val items: SnapshotStateList<LibraryItem> = mutableStateListOf()
    /**
     * Keys of the form "coverSession:id" for cover checks already started; a failed check removes
     * its key.
     */
    private val coverChecks = mutableSetOf<String>()

    /**
     * onComplete gets true only after the returned item is stored and notice set, and false after
     * fail.
     */
    fun saveNote(item: LibraryItem, note: String, onComplete: (Boolean) -> Unit) = viewModelScope.launch {
        try {
            replace(api.saveNote(item, note))
            notice = "备注已保存"
            onComplete(true)
        } catch (e: Exception) {
            fail(e)
            onComplete(false)
        }
    }

    private fun replace(item: LibraryItem) {
        // Only updates an item already present; an id not in items is not added, though selected
        // may still be updated.
        val index = items.indexOfFirst { it.id == item.id }
        if (index >= 0) items[index] = item
        if (selected?.id == item.id) selected = item
    }

    // Checks an item's cover at most once per cover session and account.
    private fun refreshItemCover(id: String) {
        val token = coverSession
        val currentAccount = account
        val key = "$token:$id"
        // add returns false for a key already present, so a second call with the same session and
        // id does nothing.
        if (!coverChecks.add(key)) return
        viewModelScope.launch {
            runCatching {
                val item = api.item(id) ?: return@launch
                // Drops the result if coverSession or account changed while api.item was running,
                // so a stale fetch never overwrites newer state.
                if (coverSession != token || account != currentAccount) return@launch
                if (item.coverAssetId != null && item.coverAssetId != item.avatarAssetId) {
                    api.clearCachedAssets()
                    replace(item)
                    notice = "收藏封面已更新"
                }
            }.onFailure {
                // Frees the key so a later call can try again; an early return or a matching cover
                // keeps the key.
                coverChecks.remove(key)
            }
        }
    }

    fun closeItem() {
        // Increments selectionSequence so a value captured before this close no longer matches it.
        selectionSequence += 1
        pendingSelectionId = null
        selected = null
        web = null
        showReader = false
    }

    fun trash(item: LibraryItem) = viewModelScope.launch {
        try {
            api.trash(item)
            // Cached assets are cleared only for these two kinds.
            if (item.kind in setOf("image", "emoji")) api.clearCachedAssets()
            // Closes the detail view before refresh when the trashed item is the open one.
            if (selected?.id == item.id) closeItem()
            refresh()
            notice = "已移入最近删除，30 天内可恢复"
        } catch (e: Exception) {
            fail(e)
        }
    }

    fun restore(item: LibraryItem) = viewModelScope.launch {
        try {
            api.restore(item)
            if (selected?.id == item.id) closeItem()
            refresh()
            notice = "已恢复收藏"
        } catch (e: Exception) {
            fail(e)
        }
    }

    fun permanentlyDelete(item: LibraryItem) = viewModelScope.launch {
        try {
            api.permanentlyDelete(item)
            if (item.kind in setOf("image", "emoji")) api.clearCachedAssets()
            if (selected?.id == item.id) closeItem()
            refresh()
            notice = "已提交永久删除任务"
        } catch (e: Exception) {
            fail(e)
        }
    }

    fun retrySave(item: LibraryItem) = viewModelScope.launch {
        try {
            api.retrySave(item)
            notice = "已重新安排保存，请稍后刷新"
            refresh()
        } catch (e: Exception) {
            fail(e)
        }
    }

    fun retryVoice(item: LibraryItem) = viewModelScope.launch {
        try {
            api.retryVoicePlayback(item.id)
            notice = "已重新安排语音转换，请稍后再打开"
        } catch (e: Exception) {
            fail(e)
        }
    }

}
