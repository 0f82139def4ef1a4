/*
 * Holds the app's account, library and reading state as a Compose-observable view model, built
 * once through the factory. Restoring a session or signing in calls the api, then activates
 * prepared reading for the account and refreshes the library. Every failure goes through fail,
 * which either switches to the pending-deletion view or wipes all local account data. The sequence
 * and session counters are advanced on each such reset, and each reset clears the readers, the
 * capture gate, the shares and the scroll positions together, so nothing from the previous account
 * is kept.
 */
package com.mivatec.android

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppState(context: Context) : ViewModel() {
    companion object {
        /**
         * The model is always built from the application context rather than the caller's, so this
         * long-lived view model keeps no reference to an activity.
         */
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AppState(context.applicationContext) as T
        }
    }

    val assetCache = ReadabilityCache(context)
    val api = MivatecApi(context, assetCache)
    /**
     * In the shown code these counters only ever increase; they are advanced whenever selection,
     * list, cover or share state is dropped.
     */
    private var listSequence = 0L
    private var selectionSequence = 0L
    private var coverSession = 0L
    private var shareSession = 0L
    /**
     * A linked set keeps the accepted share ids in the order they were added.
     */
    private val acceptedShareIds = linkedSetOf<String>()
    private val preparedShares = mutableMapOf<String, ShareResolution>()
    /**
     * A snapshot state map, so Compose sees its changes; it is emptied only when the local account
     * is cleared.
     */
    private val sourceForms = mutableStateMapOf<String, String>()

    private val clientCaptureGate = ClientCaptureGate(
        needsPage = api::clientCapturePageNeeded,
        phase = api::clientCapturePhase,
        hasCapturedPage = api::hasClientCapturedPage
    )

    /**
     * The readers prepare items through this model's prepareReadableItem and precache them through
     * the api.
     */
    private val readyReaders = ReadyReaders(
        prepare = ::prepareReadableItem,
        precache = api::precacheReadable
    )
    private val scrollPositions = mutableMapOf<String, Int>()

    val items = mutableStateListOf<LibraryItem>()

    private val thumbnailRefreshState = mutableIntStateOf(0)
    /**
     * Backed by int state so reads recompose; only this class can change it.
     */
    var thumbnailRefresh: Int
        get() = thumbnailRefreshState.intValue
        private set(value) { thumbnailRefreshState.intValue = value }

    var selected by mutableStateOf<LibraryItem?>(null)
        private set

    private val noticeState = mutableStateOf<String?>(null)
    var notice: String?
        get() = noticeState.value
        set(value) { noticeState.value = value }

    var capturingItemId by mutableStateOf<String?>(null)
        private set

    private val pendingDeletionState = mutableStateOf(false)
    var pendingDeletion: Boolean
        get() = pendingDeletionState.value
        private set(value) { pendingDeletionState.value = value }

    private val deletionDueAtState = mutableStateOf(0L)
    var deletionDueAt: Long
        get() = deletionDueAtState.value
        private set(value) { deletionDueAtState.value = value }

    internal val accountCenter = AccountCenterState()

    internal val updates = ClientUpdateState(
        checkUpdate = api::latestClientUpdate,
        downloadApk = api::downloadClientApk,
        prepareInstallPermission = api::prepareInstallPermission,
        installPermissionGranted = api::installPermissionGranted,
        installCachedApk = api::installCachedApk,
        focusItem = ::focusLibraryItem
    )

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
     * Properties initialize in declaration order, so the migration runs before preparedReading is
     * created.
     */
    init {
        disableIdlePreparationForRollback(context)
    }

    internal val preparedReading = PreparedReading(
        cache = assetCache,
        restoreCommittedReading = ::restoreActiveLibraryFromServer
    )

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
            isLoggedIn = true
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
            isLoggedIn = true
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
                isLoggedIn = true
                preparedReading.activate(account)
                refresh()
            } else {
                isLoggedIn = true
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
        isLoggedIn = false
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

}
