/*
 * Holds the app's screen state as a ViewModel: login and account, the library list with its
 * filters and paging, the selected item and its web or reader view, and incoming shares. Compose
 * state properties drive the UI, while SharedPreferences keep the reader style, each item's source
 * form and its reading mode. Source forms and reading modes are keyed by account and item id, so
 * the same item can carry different choices per account. Helper objects (account center, updates,
 * prepared reading) are built from this instance's scope and API.
 */
package com.mivatec.android

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.net.URI
import java.util.UUID

/**
 * preparedPageLoader defaults to a plain WebView.loadUrl and is handed to PreparedReading, so page
 * loading can be swapped out at construction.
 */
class AppState(
    context: Context,
    preparedPageLoader: (WebView, String) -> Unit = { view, url -> view.loadUrl(url) },
) : ViewModel() {
    val api = MivatecApi(context.applicationContext)
    private val shareResolver = ToutiaoShareResolver()
    private val shareMutex = Mutex()
    // Ids of shares already taken in; retryFailedShare removes an id before collecting that share
    // again.
    private val acceptedShareIds = LinkedHashSet<String>()
    /**
     * Resolutions keyed by share id, so a repeated share with the same id skips resolving.
     * mutableMapOf keeps insertion order, so keys.first() is the oldest entry.
     */
    private val preparedShares = mutableMapOf<String, ShareResolution>()
    internal var shareFailure by mutableStateOf<IncomingShare?>(null)
        private set
    internal var shareConfirmation by mutableStateOf<ShareConfirmation?>(null)
        private set
    internal var shareListGeneration by mutableIntStateOf(0)
        private set
    // Pending wait on the share confirmation; dismissShareConfirmation completes it.
    private var shareChoice: CompletableDeferred<Unit>? = null
    /**
     * The running share stops at its next check if this no longer equals the value it captured at
     * launch.
     */
    private var shareSession = 0L
    // Bumped on every refresh so that a slower, older list request cannot overwrite a newer one.
    private var listSequence = 0L
    /**
     * Bumped by open and openRelated; any coroutine that captured an older value stops without
     * touching the selection.
     */
    private var selectionSequence = 0L
    private var coverSession = 0L
    private val readerPrefs = context.applicationContext.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE)
    private val sourcePrefs = context.applicationContext.getSharedPreferences("source_forms", Context.MODE_PRIVATE)
    private val modePrefs = context.applicationContext.getSharedPreferences("reading_modes", Context.MODE_PRIVATE)
    // Reading-mode choices are read and written through modePrefs; writes use apply, so they reach
    // disk asynchronously.
    private val readingModes = ReadingModePreferences(
        { key -> modePrefs.getString(key, null) },
        { key, value -> modePrefs.edit().putString(key, value).apply() },
    )
    // In-memory source forms by item id, checked before the "account:itemId" entry in sourcePrefs.
    private val sourceForms = mutableStateMapOf<String, String>()
    private val clientCaptureGate = ClientCaptureGate()
    /**
     * Ids of items whose repair is in progress. A duplicate add returns false, so the caller
     * returns at once. The finally block removes the id on every exit path.
     */
    private val repairingImages = mutableSetOf<String>()
    /**
     * Elapsed-realtime millis before which no upload may start. It is only read and written while
     * holding readerImageUploadMutex. It starts at 0, so the first upload never waits.
     */
    private var nextReaderImageUploadAt = 0L
    private val readerImageUploadMutex = Mutex()

    // Page states that already carry a reader view, keyed by item id.
    private val readyReaders = LinkedHashMap<String, WebViewState>()
    // Keyed by "itemId:mode" and held only in memory, so positions are lost when this ViewModel is
    // cleared.
    private val scrollPositions = mutableMapOf<String, Int>()
    var checking by mutableStateOf(true); private set
    var loggedIn by mutableStateOf(false); private set
    var account by mutableStateOf(""); private set
    var error by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set
    /**
     * Compose snapshot list, so UI reading it recomposes when replace assigns an element.
     */
    val items = mutableStateListOf<LibraryItem>()
    var selected by mutableStateOf<LibraryItem?>(null); private set
    var pendingSelectionId by mutableStateOf<String?>(null); private set
    var web by mutableStateOf<WebViewState?>(null); private set
    var showReader by mutableStateOf(false)
    var readerZoom by mutableIntStateOf(100)

    // Only "book" and "editorial" are kept; any other stored value, or none, falls back to "book".
    var readerStyle by mutableStateOf(readerPrefs.getString("style", "book").takeIf { it in setOf("book", "editorial") } ?: "book"); private set
    var filter by mutableStateOf("all"); private set
    var lifecycle by mutableStateOf("active"); private set
    var readFilter by mutableStateOf("all"); private set
    var attentionFilter by mutableStateOf(false); private set
    var query by mutableStateOf(""); private set
    var nextCursor by mutableStateOf<String?>(null); private set
    var loadingItems by mutableStateOf(false); private set
    var refreshingItems by mutableStateOf(false); private set
    var moreError by mutableStateOf<String?>(null); private set

    /**
     * Backed by int state so reads recompose; only this class can change it.
     */
    var thumbnailRefresh by mutableIntStateOf(0); private set
    /**
     * Keys of the form "coverSession:id" for cover checks already started; a failed check removes
     * its key.
     */
    private val coverChecks = mutableSetOf<String>()
    var notice by mutableStateOf<String?>(null)
    var capturingItemId by mutableStateOf<String?>(null); private set
    var pendingDeletion by mutableStateOf(false); private set
    var deletionDueAt by mutableStateOf(0L); private set

    internal val accountCenter = AccountCenterState(api, viewModelScope, ::fail) { msg ->
        finishAccountSession(msg ?: "")
    }

    internal val updates = clientUpdates(context.applicationContext, viewModelScope)

    internal val preparedReading = PreparedReading(
        context.applicationContext,
        viewModelScope,
        this,
        preparedPageLoader,
    )

    // Clears both share prompts and releases whoever awaits shareChoice; completing an already
    // completed deferred has no effect.
    fun dismissShareConfirmation() {
        shareConfirmation = null
        shareFailure = null
        shareChoice?.complete(Unit)
    }

    // Does nothing unless a failure is pending; the failure is cleared before the share is
    // collected again.
    fun retryFailedShare() {
        val share = shareFailure ?: return
        shareFailure = null
        acceptedShareIds.remove(share.id)
        collectShared(share.text, share)
    }

    // True for link items whose URL is a video page, or when the recorded form is original-only;
    // e.g. with no in-memory form, the value stored under "alice:42" for account alice and item 42
    // decides.
    fun originalPreferred(item: LibraryItem): Boolean =
        (item.kind == "link" && ToutiaoSourceAdapter.isVideoPage(item.url)) ||
            SourceContentForms.originalOnly(
                sourceForms[item.id] ?: sourcePrefs.getString("${account}:${item.id}", null),
            )

    fun sourceFormLabel(item: LibraryItem): String? = if (item.kind == "link" && ToutiaoSourceAdapter.isVideoPage(item.url)) {
        "今日头条视频"
    } else {
        SourceContentForms.label(sourceForms[item.id] ?: sourcePrefs.getString("${account}:${item.id}", null))
    }

    // Forms reported for an item that is no longer selected are dropped.
    fun observeSourceForm(item: LibraryItem, form: String) {
        if (selected?.id != item.id) return
        rememberSourceForm(item, form)
    }

    // Rejects unknown forms, and "article" unless the item already prefers the original; an
    // original-only form for the selected item also switches the view back to the original page.
    private fun rememberSourceForm(item: LibraryItem, form: String) {
        if (!SourceContentForms.accepts(form)) return
        if (form == "article" && !originalPreferred(item)) return
        sourceForms[item.id] = form
        sourcePrefs.edit().putString("${account}:${item.id}", form).apply()
        if (selected?.id == item.id && SourceContentForms.originalOnly(form)) showReader = false
    }

    private fun cacheReady(id: String, state: WebViewState?) {
        // Only states carrying a reader view are cached; anything else evicts the id.
        if (state?.reader != null) readyReaders[id] = state else readyReaders.remove(id)
    }

    fun scrollPosition(itemId: String, mode: String): Int = scrollPositions["$itemId:$mode"] ?: 0
    fun saveScrollPosition(itemId: String, mode: String, y: Int) {
        // Negative offsets are ignored, keeping the last valid position.
        if (y >= 0) scrollPositions["$itemId:$mode"] = y
    }

    fun showOriginal() {
        showReader = false
        // Records the original-page choice for this account and item.
        selected?.id?.let { readingModes.choose(account, it, false) }
    }

    fun showReading() {
        val item = selected ?: return
        // Swaps in the cached reader state only when its readerVersion differs from the current
        // one; the reader is then shown only if a reader view exists and the item does not prefer
        // the original.
        readyReaders[item.id]?.takeIf { it.reader != null && it.readerVersion != web?.readerVersion }?.let { web = it }
        if ((web?.reader != null) && !originalPreferred(item)) {
            showReader = true
            readingModes.choose(account, item.id, true)
        }
    }

    fun chooseReaderStyle(style: String) {
        // Unknown styles are ignored, leaving the current style and stored preference unchanged.
        if (style !in setOf("book", "editorial")) return
        readerStyle = style
        readerPrefs.edit().putString("style", style).apply()
    }

    companion object {
        /**
         * Always builds a new AppState with the default page loader, whatever modelClass is
         * requested.
         */
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AppState(context) as T
        }
    }

    // One-time migration: the flag is only recorded once the idle preparation prefs were cleared.
    private fun disableIdlePreparationForRollback(context: Context) {
        // commit() writes synchronously and returns whether the write succeeded.
        val migrations = context.getSharedPreferences("release_migrations", Context.MODE_PRIVATE)
        if (migrations.getBoolean("idle_preparation_disabled_build34", false)) return
        val stopped = context.getSharedPreferences("idle_preparation", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
        // The done flag is written only after the clear succeeds, so a failed clear is tried again
        // the next time the model is built.
        if (stopped) {
            migrations.edit().putBoolean("idle_preparation_disabled_build34", true).commit()
        }
    }

    /**
     * A missing exception message falls back to a generic error text.
     */
    private fun fail(exc: Throwable) {
        error = exc.message ?: "暂时无法完成，请稍后再试"
        // A pending-deletion error keeps the user signed in but drops the whole library, the
        // readers and the cached assets, then fetches the deletion due date.
        if (exc is ApiException && exc.code == "ACCOUNT_PENDING_DELETION") {
            preparedReading.reset()
            pendingDeletion = true
            loggedIn = true
            selectionSequence += 1L
            listSequence += 1L
            pendingSelectionId = null
            items.clear()
            selected = null
            web = null
            readyReaders.clear()
            clientCaptureGate.clear()
            capturingItemId = null
            api.clearCachedAssets()
            accountCenter.reset()
            loadDeletionStatus()
        } else if (exc is ApiException && accountSessionExpired(exc.status, exc.code)) {
            clearLocalAccount()
        }
    }

    private fun restore() = viewModelScope.launch {
        // This return comes before the try, so its finally does not run; checking has to be
        // cleared here as well.
        if (!api.hasSession) {
            checking = false
            return@launch
        }
        try {
            val current = api.me()
            account = current.optString("identifier")
            loggedIn = true
            preparedReading.activate(account)
            refresh()
        } catch (exc: Exception) {
            fail(exc)
        } finally {
            checking = false
        }
    }

    fun signIn(identifier: String, password: String, register: Boolean) = viewModelScope.launch {
        // A second call made while one is still running is ignored.
        if (busy) return@launch
        busy = true
        error = null
        try {
            val purpose = api.authenticate(identifier.trim(), password, register)
            accountCenter.reset()
            // The trimmed input is shown until me() supplies the server's identifier. In the
            // deletion branch it is the only value set.
            account = identifier.trim()
            // When authenticate returns "cancel_deletion", the library is not loaded and only the
            // deletion status is fetched.
            pendingDeletion = purpose == "cancel_deletion"
            if (!pendingDeletion) {
                val current = api.me()
                account = current.optString("identifier")
                loggedIn = true
                preparedReading.activate(account)
                refresh()
            } else {
                loggedIn = true
                loadDeletionStatus()
            }
        } catch (exc: Exception) {
            fail(exc)
        } finally {
            busy = false
        }
    }

    private fun clearLocalAccount() {
        preparedReading.reset()
        shareSession += 1L
        // The share confirmation is dismissed before the prepared and accepted shares are cleared.
        dismissShareConfirmation()
        preparedShares.clear()
        acceptedShareIds.clear()
        coverSession += 1L
        loggedIn = false
        pendingDeletion = false
        deletionDueAt = 0L
        account = ""
        items.clear()
        selected = null
        web = null
        pendingSelectionId = null
        selectionSequence += 1L
        listSequence += 1L
        scrollPositions.clear()
        readyReaders.clear()
        sourceForms.clear()
        clientCaptureGate.clear()
        capturingItemId = null
        accountCenter.reset()
        api.forgetSession()
        // Any exception from the WebView cookie or storage calls is swallowed, so the rest of the
        // sign-out still stands.
        runCatching { CookieManager.getInstance().removeAllCookies(null) }
        runCatching {
            @Suppress("DEPRECATION")
            WebStorage.getInstance().deleteAllData()
        }
    }

    private fun finishAccountSession(message: String) {
        clearLocalAccount()
        // Clears any earlier error so the user sees only the given message.
        error = null
        notice = message
    }

    fun loadDeletionStatus() = viewModelScope.launch {
        if (!pendingDeletion) return@launch
        try {
            val result = api.accountRequest("/me/deletion")
            // Checked again because a sign-out during the request sets pendingDeletion to false; a
            // late response then leaves deletionDueAt at 0.
            if (pendingDeletion) {
                deletionDueAt = result.optLong("deletion_due_at")
            }
        } catch (exc: Exception) {
            // Only an expired session goes through fail and signs out. Other errors leave the
            // deletion state unchanged and show a message.
            if (exc is ApiException && accountSessionExpired(exc.status, exc.code)) {
                fail(exc)
            } else {
                error = exc.message ?: "暂时无法确认注销状态"
            }
        }
    }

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
                    attention = requestedNeedsAttention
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

    /*
     * Coordinates reading and page capture for the selected library item, keeping its web-view state,
     * a user notice and the id of the item being captured. pollReader refreshes the web state until a
     * reader version appears or changes. Page capture runs through ClientCaptureGate:
     * prepareManualPageCapture fetches fresh state and then calls onReady, beginPageCapture registers
     * the capture and records capturingItemId, and the abandon methods release it so a retry can
     * start.
     */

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

    /*
     * Uploads a web page captured on the device for a saved library item, then follows the server's
     * processing of it inside a view-model coroutine. capturedPage checks that the login, account and
     * share session still match. It claims the item in the capture gate and posts the HTML, retrying
     * on 409. It then either refreshes a page that was already ready and unchanged, or waits for the
     * reader view, and may add images to Toutiao articles. After every suspension the session is
     * checked again, and the finally block releases the gate only while that check still passes.
     */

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

    /*
     * Repairs an item's reader images. It polls the server until a reader view exists, then pairs each
     * missing reader image URL with rendered source URLs. It fetches bytes from those sources and
     * uploads them one at a time, then refreshes the cover and the cached web view. The
     * repairingImages set and the nextReaderImageUploadAt clock are shared by all concurrent repairs,
     * so one item is never repaired twice at once and uploads from different items are still spaced
     * apart.
     */

    // Repairs the reader images of a page shown in the source view; the repair stops once the item
    // is no longer selected or the account signs out.
    fun repairReaderImages(item: LibraryItem, pageUrl: String, images: List<RenderedArticleImage>, sourceUserAgent: String) {
        viewModelScope.launch {
            enrichToutiaoReaderImages(item.id, pageUrl, images, sourceUserAgent, true) {
                selected?.id == item.id && loggedIn
            }
        }
    }

    // Repairs the reader images of one item: finds the rendered images that the reader is
    // missing, fetches their sources, uploads them one at a time and refreshes the cached
    // web view afterwards.
    private suspend fun enrichToutiaoReaderImages(
        itemId: String,
        pageUrl: String,
        images: List<RenderedArticleImage>,
        sourceUserAgent: String,
        updateVisible: Boolean,
        valid: () -> Boolean
    ) {
        if (!valid()) return
        if (!repairingImages.add(itemId)) return
        try {
            var readerState: WebViewState? = null
            // Poll up to 15 times for the reader to become available.
            for (attempt in 0 until 15) {
                if (!valid()) return
                // A thrown error counts the same as "not ready yet", so polling continues.
                val state = runCatching { api.webViews(itemId) }.getOrNull()
                if (state?.reader != null) {
                    readerState = state
                    break
                }
                // A "failed" state stops at once; otherwise the 15 attempts can spend up to 30 s
                // in delays.
                if (state?.state == "failed") return
                delay(2_000)
            }
            val ready = readerState ?: return
            val reader = ready.reader ?: return
            val missing = missingReaderImageUrls(reader)
            // Debug-only diagnostics: they count exact and same-path matches between missing and
            // rendered URLs, and URLs passing isToutiaoImageUrl, and they never affect the repair.
            if (BuildConfig.DEBUG && missing.isNotEmpty()) {
                val renderedCandidates = images
                    .flatMap { listOf(it.displayedUrl) + it.aliases }
                    .distinct()
                val renderedPaths = renderedCandidates
                    .mapNotNull(::pathOf)
                    .toSet()
                val samePath = missing.count { pathOf(it) in renderedPaths }
                val sameUrl = missing.count { it in renderedCandidates }
                val missingToutiaoHosts = missing.count { isToutiaoImageUrl(it) }
                val renderedToutiaoHosts = renderedCandidates.count { isToutiaoImageUrl(it) }
                Log.d(
                    "MivaTecImage",
                    "source-candidates=${renderedCandidates.size} exact=$sameUrl same-path=$samePath reader-cdn=$missingToutiaoHosts source-cdn=$renderedToutiaoHosts"
                )
            }
            // Each rendered image is paired with the first missing reader URL that any of its
            // filtered sources matches. distinctBy then keeps only the first image paired with
            // each reader URL.
            val candidates = images
                .mapNotNull { image ->
                    val sources = (listOf(image.displayedUrl) + image.aliases)
                        .filter(::isToutiaoImageUrl)
                        .distinct()
                    val readerUrl = missing.firstOrNull { wanted ->
                        sources.any { source ->
                            uniqueResourceMatch(
                                missing,
                                images,
                                wanted,
                                source
                            )
                        }
                    } ?: return@mapNotNull null
                    if (!isToutiaoImageUrl(readerUrl) || sources.isEmpty()) {
                        return@mapNotNull null
                    }
                    // Sorting by a Boolean key descending puts matching sources first and keeps
                    // the original order within each group. For example, [a, b] where only b
                    // matches becomes [b, a].
                    val orderedSources = sources.sortedByDescending { source ->
                        uniqueResourceMatch(
                            missing,
                            images,
                            readerUrl,
                            source
                        )
                    }
                    readerUrl to orderedSources
                }
                .distinctBy { it.first }
            if (BuildConfig.DEBUG) {
                Log.d(
                    "MivaTecImage",
                    "rendered=${images.size} missing=${missing.size} matched=${candidates.size}"
                )
            }
            if (candidates.isEmpty()) return
            var attached = false
            for ((readerUrl, orderedSources) in candidates) {
                if (!valid()) return
                var usedUrl = ""
                // Takes the bytes from the first source that fetches without error, and usedUrl
                // records which source that was. If every fetch fails, continue skips this reader
                // URL. The return inside the inline lambda exits the whole function.
                val bytes = orderedSources.firstNotNullOfOrNull { source ->
                    if (!valid()) return
                    runCatching {
                        api.fetchToutiaoImage(source, sourceUserAgent).also { usedUrl = source }
                    }.onFailure { error ->
                        if (BuildConfig.DEBUG) {
                            // Errors that are not ApiException are logged with status 0.
                            val status = (error as? ApiException)?.status ?: 0
                            Log.d(
                                "MivaTecImage",
                                "fetch-failed status=$status cause=${error::class.java.simpleName}"
                            )
                        }
                    }.getOrNull()
                } ?: continue
                val result = readerImageUploadMutex.withLock {
                    // Space uploads at least 3.2 s apart.
                    val wait = nextReaderImageUploadAt - SystemClock.elapsedRealtime()
                    if (wait > 0) {
                        delay(wait)
                    }
                    // Checked again after the wait, which may be long. Returning null leaves only
                    // the lock block.
                    if (!valid()) return@withLock null
                    // Set before the upload, so a failed upload still reserves its 3.2 s slot.
                    nextReaderImageUploadAt = SystemClock.elapsedRealtime() + 3_200
                    runCatching {
                        api.uploadReaderImage(
                            itemId,
                            pageUrl,
                            readerUrl,
                            usedUrl,
                            bytes
                        )
                    }.onFailure { error ->
                        if (BuildConfig.DEBUG) {
                            val status = (error as? ApiException)?.status ?: 0
                            Log.d(
                                "MivaTecImage",
                                "upload-failed status=$status bytes=${bytes.size} cause=${error::class.java.simpleName}"
                            )
                        }
                    }.getOrNull()
                }
                // True once any upload returned a non-null result.
                attached = attached || result != null
            }
            if (BuildConfig.DEBUG) {
                Log.d("MivaTecImage", "repair-complete saved=$attached")
            }
            if (attached && valid()) {
                refreshItemCover(itemId)
            }
            // Re-reading the web views only matters while this item is still selected.
            if (!attached || !valid() || selected?.id != itemId) return
            val updated = runCatching { api.webViews(itemId) }.getOrNull()
            if (updated?.reader != null) {
                // web is set only if the caller asked for it or the reader is hidden; the cache
                // is updated either way.
                if (updateVisible || !showReader) {
                    web = updated
                }
                cacheReady(itemId, updated)
            }
        } finally {
            repairingImages.remove(itemId)
        }
    }

    private fun pathOf(url: String): String? = runCatching {
        URI(url).path
    }.getOrNull()

    // A loose (non-identical) match is accepted only when it is unambiguous on both sides.
    private fun uniqueResourceMatch(
        missing: Set<String>,
        images: List<RenderedArticleImage>,
        wanted: String,
        source: String
    ): Boolean {
        if (wanted == source) return true
        if (!sameToutiaoImageResource(wanted, source)) return false
        val exactMatches = missing.count { sameToutiaoImageResource(wanted, it) }
        val sourceMatches = images.count { image ->
            (listOf(image.displayedUrl) + image.aliases).any { sameToutiaoImageResource(source, it) }
        }
        // Both counts must be exactly one, so if two missing URLs resemble wanted, or two images'
        // URLs or aliases resemble source, the loose match is rejected.
        return exactMatches == 1 && sourceMatches == 1
    }

    fun retryReader(item: LibraryItem) = viewModelScope.launch {
        // Items for which originalPreferred holds only get a notice and request no capture.
        if (originalPreferred(item)) {
            notice = "这类内容请在原网页观看"; return@launch
        }
        try { api.requestServerCapture(item.id); pollReader(item.id) } catch (exc: Exception) { fail(exc) }
    }

    fun upgradeReader(item: LibraryItem) = viewModelScope.launch {
        if (originalPreferred(item)) {
            notice = "这类内容请在原网页观看"; return@launch
        }
        try { api.requestServerCapture(item.id, true); notice = "已开始更新阅读版，原文仍可继续阅读"; pollReader(item.id) } catch (exc: Exception) { fail(exc) }
    }

    fun rateReader(item: LibraryItem, rating: String) = viewModelScope.launch {
        val current = web ?: return@launch
        val version = current.readerVersion ?: return@launch
        // Sending the rating that is already stored toggles it off by sending clear instead.
        val value = if (current.readerFeedback == rating) "clear" else rating
        try {
            val saved = api.rateReader(item.id, version, value)
            // The saved value is applied only while the same item is still selected with an
            // unchanged reader version, so a late reply cannot overwrite newer state.
            if (selected?.id == item.id && web?.readerVersion == version) {
                web = web?.copy(readerFeedback = saved)
                notice = if (saved == null) "已撤销反馈" else "解析反馈已保存"
            }
        } catch (exc: ApiException) {
            // A 409 reply means the reader version changed: web is reloaded, or kept if that
            // reload fails, and the user is asked to rate again.
            if (exc.status == 409) {
                web = runCatching { api.webViews(item.id) }.getOrNull() ?: web
                notice = "阅读版已更新，请重新评价"
            } else fail(exc)
        } catch (exc: Exception) { fail(exc) }
    }

    fun markRead(item: LibraryItem, read: Boolean = true) = viewModelScope.launch {
        try { replace(api.setRead(item, read)) } catch (exc: Exception) { fail(exc) }
    }

    /*
     * Runs per-item library actions on the view model: saving notes, trashing, restoring, permanently
     * deleting, and retrying saves or voice conversion. Each action is launched in viewModelScope and
     * calls api. On success it sets notice and then either swaps the returned item in place or calls
     * refresh; any exception goes to fail. replace keeps items and selected in step, and closeItem
     * resets the selection state when the affected item is the open one.
     */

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

    /*
     * Collects shared text or links into the signed-in account and manages the confirmation shown
     * afterwards. collectShared parses the text, resolves any link through shareResolver (reusing a
     * stored resolution for the same share id), saves it through api and refreshes. shareMutex lets
     * only one share run at a time, so a later share waits while a confirmation is still open. The
     * account and shareSession are captured at launch and checked again after each suspension, so the
     * work stops if either changes.
     */

    internal fun collectShared(text: String, incoming: IncomingShare? = null): Job = viewModelScope.launch {
        val sourceAccount = account
        val sourceSession = shareSession
        // Each incoming share is handled once; the remembered ids are capped.
        if (incoming != null && !acceptedShareIds.add(incoming.id)) return@launch
        // Adding a 65th id drops the oldest one, which keeps 64.
        if (acceptedShareIds.size > 64) acceptedShareIds.remove(acceptedShareIds.first())
        shareMutex.withLock {
            if (!loggedIn || pendingDeletion || sourceAccount != account || sourceSession != shareSession) return@withLock
            busy = true
            error = null
            shareFailure = null
            try {
                val parsed = parseSharedContent(text)
                if (parsed.text.isBlank()) return@withLock
                val resolution = when {
                    parsed.url != null -> {
                        val existing = incoming?.id?.let(preparedShares::get)
                        existing ?: shareResolver.resolve(parsed.url)
                    }
                    else -> null
                }
                if (!loggedIn || pendingDeletion || sourceAccount != account || sourceSession != shareSession) return@withLock
                if (incoming != null && resolution != null) {
                    // Evicting before the insert keeps the map at 64 entries at most.
                    if (preparedShares.size >= 64) preparedShares.remove(preparedShares.keys.first())
                    preparedShares[incoming.id] = resolution
                }
                // The share id doubles as the request id; a share that is not incoming gets a
                // fresh UUID on every call.
                val collected = resolution?.let { api.collectLink(it.url, parsed.title, incoming?.id ?: UUID.randomUUID().toString()) }
                    ?: api.collectText(parsed.text, incoming?.id ?: UUID.randomUUID().toString())
                if (!loggedIn || pendingDeletion || sourceAccount != account || sourceSession != shareSession) return@withLock
                refresh()
                if (incoming != null) {
                    val choice = CompletableDeferred<Unit>()
                    shareChoice = choice
                    shareConfirmation = ShareConfirmation(collected, incoming.sourceName, resolution?.fallback ?: false)
                    busy = false
                    // Held until the user answers the share confirmation.
                    choice.await()
                    shareChoice = null
                } else {
                    // The notice text depends on whether the link resolved or only the original
                    // link was kept.
                    notice = if (resolution?.fallback == true) "已收藏原链接，文章地址暂未解析成功" else "已收藏"
                    runCatching { open(api.item(collected)) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail(error)
                if (incoming != null && loggedIn && !pendingDeletion && sourceSession == shareSession) shareFailure = incoming
            } finally {
                busy = false
            }
        }
    }

    /**
     * Does nothing without an open confirmation; otherwise it resets every list filter and the
     * query to defaults, bumps the list generation and refreshes.
     */
    fun stayAfterShare() {
        if (shareConfirmation == null) return
        dismissShareConfirmation()
        closeItem()
        lifecycle = "active"
        filter = "all"
        query = ""
        readFilter = "all"
        attentionFilter = false
        shareListGeneration = shareListGeneration + 1
        refresh()
    }

    // Runs after every property initializer above, in declaration order, so restore sees the API,
    // preferences and helpers already built.
    init {
        disableIdlePreparationForRollback(context.applicationContext)
        restore()
    }
}
