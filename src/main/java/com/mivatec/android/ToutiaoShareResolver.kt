/*
 * Resolves Toutiao share links to their redirect target within a time budget and caches each
 * outcome. resolve checks the link, reads the LRU cache, then takes one of two shared permits. It
 * hands resolveToutiaoShare to the shared worker pool with the injected transport or an
 * HttpURLConnection fallback, and suspends until the worker resumes it or the budget runs out. A
 * cancellation flag and the current connection are shared between the coroutine's cancel handler
 * and the worker, so a timeout disconnects the hop still in flight. On failure, timeout or no free
 * permit, the original url comes back with the second argument true.
 */
package com.mivatec.android

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class ToutiaoShareResolver(
    private val transport: ShareRedirectTransport? = null,
    private val budgetMillis: Long = 3_000L,
) {
    /**
     * until is in monotonic milliseconds from now(); a null result records a failed lookup.
     */
    private data class Cached(val result: String?, val until: Long)

    /**
     * Access order (third argument true) makes this an LRU map that drops the least recently used
     * entry once it holds more than 64; every access is guarded by synchronized(cache).
     */
    private val cache = object : LinkedHashMap<String, Cached>(64, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cached>?) = size > 64
    }

    suspend fun resolve(url: String): ShareResolution {
        if (!isToutiaoShareLink(url)) return ShareResolution(url)
        synchronized(cache) {
            // Expired entries stay in the map until evicted; a cached null yields the original url
            // with the flag true.
            cache[url]?.takeIf { it.until > now() }?.let { return ShareResolution(it.result ?: url, it.result == null) }
        }
        // Returns at once rather than waiting; the permit is released in the worker's finally, so
        // a timed-out call holds its slot until the worker ends.
        if (!slots.tryAcquire()) return ShareResolution(url, true)
        val cancelled = AtomicBoolean(false)
        val connection = AtomicReference<HttpURLConnection?>()
        val result = withTimeoutOrNull(budgetMillis) {
            suspendCancellableCoroutine<String?> { continuation ->
                continuation.invokeOnCancellation {
                    cancelled.set(true)
                    // Disconnecting from the cancel handler unblocks a worker stuck in connect or
                    // read.
                    connection.get()?.disconnect()
                }
                workers.execute {
                    try {
                        val value = runCatching {
                            resolveToutiaoShare(url, transport ?: object : ShareRedirectTransport {
                                override fun fetch(target: String, remaining: Long): ShareRedirect {
                                    // A failed check throws, runCatching turns it into null.
                                    check(!cancelled.get())
                                    val hopConnection = URL(target).openConnection() as HttpURLConnection
                                    connection.set(hopConnection)
                                    try {
                                        check(!cancelled.get())
                                        // Redirects are not followed so each hop's Location is
                                        // reported separately.
                                        hopConnection.instanceFollowRedirects = false
                                        // Clamped to 1..1200 ms: remaining 500 gives 500, 5000
                                        // gives 1200, and 0 becomes 1, because zero would mean no
                                        // timeout.
                                        hopConnection.connectTimeout = remaining.coerceIn(1, 1_200).toInt()
                                        hopConnection.readTimeout = remaining.coerceIn(1, 1_200).toInt()
                                        hopConnection.requestMethod = "GET"
                                        hopConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Mobile Safari/537.36")
                                        return ShareRedirect(hopConnection.responseCode, hopConnection.getHeaderField("Location"))
                                    } finally {
                                        hopConnection.disconnect()
                                        // Clears the shared slot only if it still holds this hop.
                                        connection.compareAndSet(hopConnection, null)
                                    }
                                }
                            }, budgetMillis = budgetMillis)
                        }.getOrNull()
                        // Failed lookups are remembered briefly, resolved ones for longer.
                        if (!cancelled.get()) synchronized(cache) { cache[url] = Cached(value, now() + if (value == null) 30_000 else 600_000) }
                        continuation.resume(value)
                    } finally {
                        slots.release()
                    }
                }
            }
        }
        // A timeout and a null result both fall back to the url.
        return ShareResolution(result ?: url, result == null)
    }

    /**
     * nanoTime keeps expiry immune to wall-clock changes.
     */
    private fun now() = System.nanoTime() / 1_000_000

    companion object {
        /**
         * Shared by all instances; daemon threads, two to match the two permits.
         */
        private val workers = Executors.newFixedThreadPool(2) { Thread(it, "MivaTec-share-link").apply { isDaemon = true } }
        private val slots = Semaphore(2)
    }
}
