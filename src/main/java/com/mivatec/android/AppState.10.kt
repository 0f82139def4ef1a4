/*
 * Collects shared text or links into the signed-in account and manages the confirmation shown
 * afterwards. collectShared parses the text, resolves any link through shareResolver (reusing a
 * stored resolution for the same share id), saves it through api and refreshes. shareMutex lets
 * only one share run at a time, so a later share waits while a confirmation is still open. The
 * account and shareSession are captured at launch and checked again after each suspension, so the
 * work stops if either changes.
 */
package com.mivatec.android

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import java.util.concurrent.CancellationException

class AppState private constructor(applicationContext: Context) : ViewModel() {
    /**
     * The running share waits on this while its confirmation is shown; null when no confirmation
     * is pending.
     */
    private var shareChoice: CompletableDeferred<Unit>? = null
    /**
     * The running share stops at its next check if this no longer equals the value it captured at
     * launch.
     */
    private var shareSession = 0L
    private val shareResolver: ToutiaoShareResolver
    private val shareMutex = Mutex()
    private val acceptedShareIds = LinkedHashSet<String>()
    /**
     * Resolutions keyed by share id, so a repeated share with the same id skips resolving.
     * mutableMapOf keeps insertion order, so keys.first() is the oldest entry.
     */
    private val preparedShares = mutableMapOf<String, ShareResolution>()

    internal fun collectShared(text: String, incoming: IncomingShare?): Job = viewModelScope.launch {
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
            setShareFailure(null)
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
                    setShareConfirmation(ShareConfirmation(collected, incoming.sourceName, resolution?.fallback ?: false))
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
                if (incoming != null && loggedIn && !pendingDeletion && sourceSession == shareSession) setShareFailure(incoming)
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
        setLifecycle("active")
        setFilter("all")
        setQuery("")
        setReadFilter("all")
        setAttentionFilter(false)
        setShareListGeneration(shareListGeneration + 1)
        refresh()
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AppState(context) as T
        }
    }
}
