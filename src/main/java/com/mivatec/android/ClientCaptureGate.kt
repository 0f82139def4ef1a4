/*
 * Tracks, per item id, whether a client-side capture may start, is running, still waits for its
 * DOM step, has begun an upload, or is cooling down after a failure. begin or beginManual marks an
 * item in flight and awaiting its DOM step, claimDom or abandonPendingDom consumes that step, and
 * finish ends the run. All state lives in plain mutable sets and a map with no synchronization.
 */
package com.mivatec.android

class ClientCaptureGate(private val nowMillis: () -> Long = System::currentTimeMillis) {
    private val attemptedThisOpen = mutableSetOf<String>()
    private val inFlight = mutableSetOf<String>()
    private val awaitingDom = mutableSetOf<String>()
    private val uploadAttempted = mutableSetOf<String>()
    private val retryNotBefore = mutableMapOf<String, Long>()

    fun opened(itemId: String) {
        // Reopening resets the once-per-open rule, except while a capture is still running.
        if (itemId !in inFlight) attemptedThisOpen.remove(itemId)
    }

    fun begin(itemId: String, clientStatus: String): Boolean {
        // An automatic start needs status "needed", happens once per open, never while running,
        // and not before the cooldown ends; e.g. a failure at t=1000 blocks starts until 601000.
        if (
            clientStatus != "needed" ||
            itemId in attemptedThisOpen ||
            itemId in inFlight ||
            nowMillis() < (retryNotBefore[itemId] ?: 0L)
        ) return false
        attemptedThisOpen += itemId
        inFlight += itemId
        awaitingDom += itemId
        return true
    }

    fun beginManual(itemId: String, clientStatus: String): Boolean {
        // A manual start skips the per-open and cooldown checks and also accepts "applied" and
        // "retry_later".
        if (clientStatus !in setOf("needed", "applied", "retry_later") || itemId in inFlight) return false
        attemptedThisOpen += itemId
        inFlight += itemId
        awaitingDom += itemId
        return true
    }

    /**
     * Succeeds once per start, because removing from awaitingDom makes a second claim fail.
     */
    fun claimDom(itemId: String): Boolean = itemId in inFlight && awaitingDom.remove(itemId)

    /**
     * Only undoes a start whose DOM step was never claimed; after claimDom it returns false and
     * the item stays in flight.
     */
    fun abandonPendingDom(itemId: String): Boolean =
        if (awaitingDom.remove(itemId)) { inFlight.remove(itemId); true } else false

    /**
     * Items leave uploadAttempted only through clear.
     */
    fun uploadStarted(itemId: String) { uploadAttempted += itemId }

    fun finish(itemId: String, failed: Boolean = false) {
        inFlight.remove(itemId)
        awaitingDom.remove(itemId)
        // A failed capture is not retried automatically for ten minutes.
        if (failed) retryNotBefore[itemId] = nowMillis() + 600_000L
    }

    /**
     * Fallback is blocked while a capture runs or once any upload began for the item.
     */
    fun allowServerFallback(itemId: String, clientStatus: String): Boolean =
        clientStatus == "needed" && itemId !in inFlight && itemId !in uploadAttempted

    fun clear() {
        attemptedThisOpen.clear(); inFlight.clear(); awaitingDom.clear()
        uploadAttempted.clear(); retryNotBefore.clear()
    }
}
