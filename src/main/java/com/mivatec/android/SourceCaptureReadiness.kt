/*
 * Tracks a page capture over time and answers wait, accept or stop. Once timeoutMillis has passed
 * since startedAt every call stops; with settle set, content must stay unchanged for stableMillis
 * before it is accepted.
 */
package com.mivatec.android

class SourceCaptureReadiness(
    private val startedAt: Long,
    private val timeoutMillis: Long = 30_000,
    private val stableMillis: Long = 1_200,
) {
    private var signature: String? = null
    private var stableSince = startedAt

    fun expired(now: Long) = now - startedAt >= timeoutMillis

    fun observe(state: String, content: String, settle: Boolean, now: Long): CaptureReadiness {
        if (expired(now)) return CaptureReadiness.STOP
        if (state == "waiting") {
            // Clearing the signature makes settling start over once the page is ready again.
            signature = null
            return CaptureReadiness.WAIT
        }
        if (state != "ready" || content.isBlank()) return CaptureReadiness.STOP
        if (!settle) return CaptureReadiness.ACCEPT
        if (signature != content) {
            signature = content
            stableSince = now
            return CaptureReadiness.WAIT
        }
        // E.g. content first seen at 1000 ms and unchanged at 2200 ms is accepted with the default
        // 1200 ms.
        return if (now - stableSince >= stableMillis) CaptureReadiness.ACCEPT else CaptureReadiness.WAIT
    }
}
