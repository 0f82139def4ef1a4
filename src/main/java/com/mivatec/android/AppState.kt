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
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex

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
    private val preparedShares = mutableMapOf<String, ShareResolution>()
    internal var shareFailure by mutableStateOf<IncomingShare?>(null)
        private set
    internal var shareConfirmation by mutableStateOf<ShareConfirmation?>(null)
        private set
    internal var shareListGeneration by mutableIntStateOf(0)
        private set
    // Pending wait on the share confirmation; dismissShareConfirmation completes it.
    private var shareChoice: CompletableDeferred<Unit>? = null
    private var shareSession = 0L
    private var listSequence = 0L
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
    private val repairingImages = mutableSetOf<String>()
    private var nextReaderImageUploadAt = 0L
    private val readerImageUploadMutex = Mutex()

    // Page states that already carry a reader view, keyed by item id.
    private val readyReaders = object : LinkedHashMap<String, WebViewState>() {}
    // Keyed by "itemId:mode" and held only in memory, so positions are lost when this ViewModel is
    // cleared.
    private val scrollPositions = mutableMapOf<String, Int>()
    var checking by mutableStateOf(true); private set
    var loggedIn by mutableStateOf(false); private set
    var account by mutableStateOf(""); private set
    var error by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set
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

    private var thumbnailRefresh by mutableIntStateOf(0)
    private val coverChecks = mutableSetOf<String>()
    private var notice by mutableStateOf<String?>(null)
    private var capturingItemId by mutableStateOf<String?>(null)
    private var pendingDeletion by mutableStateOf(false)
    private var deletionDueAt by mutableStateOf(0L)

    private val accountCenter = AccountCenterState(api, viewModelScope, ::handleApiError) { username ->
        account = username
    }

    private val updates = clientUpdates(context.applicationContext, viewModelScope)

    private val preparedReading = PreparedReading(
        context.applicationContext,
        viewModelScope,
        this,
        preparedPageLoader,
    )

    // Runs after every property initializer above, in declaration order, so restore sees the API,
    // preferences and helpers already built.
    init {
        disableIdlePreparationForRollback(context.applicationContext)
        restore()
    }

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

    fun sourceFormLabel(item: LibraryItem): String = if (item.kind == "link" && ToutiaoSourceAdapter.isVideoPage(item.url)) {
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
}
