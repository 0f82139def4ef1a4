package com.mivatec.android

internal class PreparedReadingPacing {
    private var firstInteraction: Long? = null
    private var interactionUntil = 0L
    private var hardUntil = 0L

    /**
     * Each interaction extends the wait 900 ms, capped 3 s after the first: interactions at 0 and
     * 2,500 allow a start at 3,000, not 3,400. An interaction past that cap starts a new one.
     */
    fun interacting(now: Long) {
        val start = firstInteraction?.takeIf { now < it + 3_000 } ?: now.also { firstInteraction = it }
        interactionUntil = minOf(now + 900, start + 3_000)
    }

    fun deferFor(now: Long, milliseconds: Long) {
        hardUntil = maxOf(hardUntil, now + milliseconds)
    }

    /**
     * A successful start clears the interaction window; hardUntil stays until reset.
     */
    fun canStart(now: Long): Boolean {
        if (now < hardUntil || now < interactionUntil) return false
        firstInteraction = null
        interactionUntil = 0L
        return true
    }

    fun reset() {
        firstInteraction = null
        interactionUntil = 0L
        hardUntil = 0L
    }
}
