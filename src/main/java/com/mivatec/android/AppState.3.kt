/*
 * Holds the signed-in list screen's state in a ViewModel and drives it through MivatecApi calls
 * launched on viewModelScope. Each filter setter changes one field and calls refresh, which
 * snapshots the filters before launching so that the request matches the state at call time. The
 * busy flag keeps sign-out and deletion cancellation from overlapping, and listSequence discards
 * results from superseded list requests.
 */
package com.mivatec.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppState(val api: MivatecApi) : ViewModel() {
    // Bumped on every refresh so that a slower, older list request cannot overwrite a newer one.
    private var listSequence = 0L

    fun signOut() = viewModelScope.launch {
        if (busy) return@launch
        preparedReading.reset()
        busy = true
        // If logout fails, the local account is still cleared in finally; only the notice differs.
        try { api.logout() } catch (exc: Exception) {
            notice = "本机已退出；服务端暂时未确认。"
        } finally { clearLocalAccount(); busy = false }
    }

    fun cancelDeletion() = viewModelScope.launch {
        if (busy || !pendingDeletion) return@launch
        busy = true; error = null
        try {
            api.cancelDeletion()
            pendingDeletion = false; deletionDueAt = 0L
            // The identifier is re-read before loggedIn is set, so the refresh that follows passes
            // its loggedIn check.
            account = api.me().getString("identifier"); preparedReading.activate(account); loggedIn = true
            notice = "已取消注销，账户已恢复"; refresh()
        } catch (exc: Exception) { fail(exc) } finally { busy = false }
    }

    fun chooseFilter(value: String) {
        if (filter == value) return
        filter = value
        refresh()
    }

    fun chooseLifecycle(value: String) {
        // Unknown values are ignored. Switching lifecycle resets the other filters and closes the
        // open item, since refresh applies them only to active items.
        if (value !in setOf("active", "trashed") || lifecycle == value) return
        lifecycle = value
        filter = "all"
        readFilter = "all"
        attentionFilter = false
        closeItem()
        refresh()
    }

    fun chooseReadFilter(value: String) {
        if (value !in setOf("all", "unread", "read") || readFilter == value) return
        readFilter = value
        refresh()
    }

    fun chooseAttentionFilter(value: Boolean) {
        if (attentionFilter == value) return
        attentionFilter = value
        refresh()
    }

    fun search(value: String) {
        query = value
        refresh()
    }

    fun refreshFromGesture() {
        // Pull-to-refresh is ignored while a load is running or when signed out.
        if (loggedIn && !loadingItems) { refreshingItems = true; refresh() }
    }

    fun refresh() {
        val sequence = ++listSequence
        // Type and read-state filters are sent only for the active lifecycle; with lifecycle
        // "trashed", any filter value is sent as null.
        val requestedType = if (filter == "all" || lifecycle != "active") null else filter
        val requestedQuery = query.ifBlank { null }
        val requestedLifecycle = lifecycle
        val requestedReadState = if (readFilter == "all" || lifecycle != "active") null else readFilter
        val requestedNeedsAttention = attentionFilter && lifecycle == "active"
        viewModelScope.launch {
            if (!loggedIn || pendingDeletion) return@launch
            loadingItems = true; error = null; moreError = null
            try {
                val (page, cursor) = api.items(
                    requestedType, requestedQuery,
                    lifecycle = requestedLifecycle,
                    readState = requestedReadState,
                    needsAttention = requestedNeedsAttention
                )
                // A later refresh has bumped listSequence, so this older page is dropped.
                if (sequence != listSequence) return@launch
                items.clear(); items.addAll(page); nextCursor = cursor; thumbnailRefresh += 1; preparedReading.rescan()
            } catch (exc: Exception) { if (sequence == listSequence) fail(exc) } finally {
                // Only the newest request clears the loading flags, so an older one finishing
                // cannot hide a load still in flight.
                if (sequence == listSequence) { loadingItems = false; refreshingItems = false }
            }
        }
    }

}
