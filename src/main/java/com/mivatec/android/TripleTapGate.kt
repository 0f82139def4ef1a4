package com.mivatec.android

/** Opens only when three taps arrive within [windowMillis] of the first one. */
class TripleTapGate(
    private val windowMillis: Long = 3_000L,
) {
    private var startedAt: Long? = null
    private var count = 0

    fun tap(now: Long): Boolean {
        val previous = startedAt
        // A clock that moved backwards restarts the sequence. A tap exactly windowMillis after the
        // first still counts.
        if (previous == null || now < previous || now - previous > windowMillis) {
            startedAt = now
            count = 1
        } else {
            count++
        }
        // Resetting on success makes a fourth tap start a new sequence.
        return if (count == 3) {
            reset()
            true
        } else false
    }

    fun reset() {
        startedAt = null
        count = 0
    }
}
