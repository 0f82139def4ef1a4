/*
 * Repairs an item's reader images. It polls the server until a reader view exists, then pairs each
 * missing reader image URL with rendered source URLs. It fetches bytes from those sources and
 * uploads them one at a time, then refreshes the cover and the cached web view. The
 * repairingImages set and the nextReaderImageUploadAt clock are shared by all concurrent repairs,
 * so one item is never repaired twice at once and uploads from different items are still spaced
 * apart.
 */
package com.mivatec.android

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppState(
    private val api: MivatecApi
) : ViewModel() {

    /**
     * Elapsed-realtime millis before which no upload may start. It is only read and written while
     * holding readerImageUploadMutex. It starts at 0, so the first upload never waits.
     */
    private var nextReaderImageUploadAt: Long = 0L
    /**
     * Ids of items whose repair is in progress. A duplicate add returns false, so the caller
     * returns at once. The finally block removes the id on every exit path.
     */
    private val repairingImages = mutableSetOf<String>()
    private val readerImageUploadMutex = Mutex()

    // Repairs the reader images of one item: finds the rendered images that the reader is
    // missing, fetches their sources, uploads them one at a time and refreshes the cached
    // web view afterwards.
    private suspend fun enrichToutiaoReaderImages(
        itemId: String,
        pageUrl: String,
        images: List<RenderedArticleImage>,
        sourceUserAgent: String?,
        updateVisible: Boolean,
        valid: () -> Boolean
    ) {
        if (!valid()) return
        if (!repairingImages.add(itemId)) return
        try {
            var web: WebViewState? = null
            // Poll up to 15 times for the reader to become available.
            for (attempt in 0 until 15) {
                if (!valid()) return
                // A thrown error counts the same as "not ready yet", so polling continues.
                val state = runCatching { api.webViews(itemId) }.getOrNull()
                if (state?.reader != null) {
                    web = state
                    break
                }
                // A "failed" state stops at once; otherwise the 15 attempts can spend up to 30 s
                // in delays.
                if (state?.state == "failed") return
                delay(2_000)
            }
            val ready = web ?: return
            val reader = ready.reader ?: return
            val missing = missingReaderImageUrls(reader)
            // Debug-only diagnostics: they count exact and same-path matches between missing and
            // rendered URLs, and URLs passing isToutiaoImageUrl, and they never affect the repair.
            if (BuildConfig.DEBUG && missing.isNotEmpty()) {
                val renderedCandidates = images
                    .flatMap { listOf(it.displayedUrl) + it.aliases }
                    .distinct()
                val renderedPaths = renderedCandidates
                    .mapNotNull(::enrichToutiaoReaderImagesPathOf)
                    .toSet()
                val samePath = missing.count { enrichToutiaoReaderImagesPathOf(it) in renderedPaths }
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
                    val candidates = (listOf(image.displayedUrl) + image.aliases)
                        .filter(::isToutiaoImageUrl)
                        .distinct()
                    val readerUrl = missing.firstOrNull { wanted ->
                        candidates.any { source ->
                            enrichToutiaoReaderImagesUniqueResourceMatch(
                                missing,
                                images,
                                wanted,
                                source
                            )
                        }
                    } ?: return@mapNotNull null
                    if (!isToutiaoImageUrl(readerUrl) || candidates.isEmpty()) {
                        return@mapNotNull null
                    }
                    // Sorting by a Boolean key descending puts matching sources first and keeps
                    // the original order within each group. For example, [a, b] where only b
                    // matches becomes [b, a].
                    val orderedSources = candidates.sortedByDescending { source ->
                        enrichToutiaoReaderImagesUniqueResourceMatch(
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
                // setWeb runs only if the caller asked for it or the reader is hidden; the cache
                // is updated either way.
                if (updateVisible || !showReader) {
                    setWeb(updated)
                }
                cacheReady(itemId, updated)
            }
        } finally {
            repairingImages.remove(itemId)
        }
    }

    companion object {
        /**
         * create returns a new AppState for whatever class is requested, through an unchecked
         * cast, so this factory fits only AppState.
         */
        fun factory(context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AppState(MivatecApi(context.applicationContext)) as T
            }
    }

}
