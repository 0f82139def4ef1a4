/*
 * Loads a preview image for an id and tier by polling the server's manifest until that variant is
 * ready, then serving it from the preview cache or downloading and caching it. Calls for the same
 * id and tier run one at a time, and downloads are capped across the repository. A cache
 * generation captured at the start aborts work that outlives a clear().
 */
package com.mivatec.android

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout

internal class ImagePresentationRepository(
    private val transport: ImageVariantTransport,
    private val cache: ImagePreviewCache,
    private val pause: suspend (Long) -> Unit = { delay(it) }
) {
    private val locks = ConcurrentHashMap<String, Mutex>()
    // Shared by every preview call, so at most two downloads run at once.
    private val downloads = Semaphore(2)
    // Holds the latest manifest seen per id; it is written on each poll and read by known().
    private val lastManifests = ConcurrentHashMap<String, ImageManifest>()

    fun known(id: String): ImageManifest? = lastManifests[id]
    fun clear() { cache.clear(); lastManifests.clear() }

    suspend fun preview(
        id: String,
        tier: ImageTier,
        retryCancelled: Boolean = false,
        onState: (String) -> Unit = {}
    ): PresentedImage? {
        // The lock is keyed by id and wire tier, so different tiers of one image can load in
        // parallel.
        val epoch = cache.generation(); val lock = locks.getOrPut("$id:${tier.wire}") { Mutex() }
        lock.withLock {
            // The 30 s limit covers polling, preparing and downloading together.
            // TimeoutCancellationException is a CancellationException, so its catch must stay
            // ahead of the rethrowing one.
            try { return withTimeout(30_000) {
                var manifest = transport.manifest(id); var waited = 0L; var preparedOnce = false
                // Poll the manifest until the variant is ready, asking the server to prepare it at most once.
                while (true) {
                    if (epoch != cache.generation()) throw CancellationException("Image session changed")
                    lastManifests[id] = manifest
                    val variant = manifest.variants.firstOrNull { it.tier == tier }
                    val resource = variant?.resource
                    if (variant?.state == "ready" && resource != null) {
                        // Source version, recipe and hash in the key make a changed variant miss
                        // older cache entries.
                        val key = "$id:${manifest.sourceVersion}:${tier.wire}:${variant.recipe}:${resource.sha256}"
                        cache.get(key, epoch)?.let { return@withTimeout PresentedImage(it, resource) }
                        // Caps resources at 128 MiB; the IllegalArgumentException is caught below
                        // and reported as unavailable.
                        require(resource.bytes <= 134_217_728)
                        val downloaded: File = downloads.withPermit { transport.download(resource) { _, _ -> } }
                        return@withTimeout PresentedImage(cache.put(key, downloaded, epoch) ?: throw CancellationException("Image cache invalidated"), resource)
                    }
                    val state = variant?.state ?: "missing"
                    onState(state)
                    if (state == "unsupported" || (state == "cancelled" && !retryCancelled)) return@withTimeout null
                    // continue re-checks the manifest returned by prepare without pausing.
                    if (!preparedOnce && (state == "missing" || state == "failed" || (state == "cancelled" && retryCancelled))) { manifest = transport.prepare(id, tier); preparedOnce = true; continue }
                    if (state == "failed") return@withTimeout null
                    // Counts only pause time: with retryAfter 5, six pauses reach 30,000 ms, while
                    // with retryAfter 0 only withTimeout ends the loop.
                    if (waited >= 30_000) { onState("timeout"); return@withTimeout null }
                    val delayMillis = manifest.retryAfter * 1_000L; pause(delayMillis); waited += delayMillis; manifest = transport.manifest(id)
                }
                error("unreachable")
            } } catch (_: TimeoutCancellationException) { onState("timeout"); return null }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                // A 401, a 403, or a 404 whose code is NOT_FOUND wipes the cache and manifests;
                // any other 404 reports unavailable.
                if (error is ApiException && error.status in setOf(401, 403, 404) && (error.status != 404 || error.code == "NOT_FOUND")) { clear(); onState("forbidden") } else onState("unavailable")
                return null
            }
        }
    }
}
