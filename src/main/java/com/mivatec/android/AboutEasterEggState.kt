/*
 * Drives an easter-egg dialog: a tap that passes the gate while closed starts load, which fetches
 * in the given scope. Each load takes a ticket from a generation counter. Close or a newer load
 * bumps that counter, so results from older requests are ignored.
 */
package com.mivatec.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Opens after a triple tap, loads the video once and drops results of superseded requests. */
class AboutEasterEggState(
    private val scope: CoroutineScope,
    private val fetch: suspend () -> JSONObject,
) {
    private val taps = TripleTapGate()
    var phase by mutableStateOf(EasterEggPhase.CLOSED)
        private set
    var video by mutableStateOf<AboutVideo?>(null)
        private set
    private var request: Job? = null
    private var generation = 0

    fun tap(now: Long) {
        // Taps while the dialog is open or loading are ignored, so a passing gate never starts a
        // second fetch.
        if (phase != EasterEggPhase.CLOSED || !taps.tap(now)) return
        load()
    }

    fun retry() {
        if (phase == EasterEggPhase.ERROR || phase == EasterEggPhase.UNAVAILABLE) load()
    }

    fun resetTaps() = taps.reset()

    private fun load() {
        val ticket = ++generation
        phase = EasterEggPhase.LOADING
        video = null
        request = scope.launch {
            try {
                val next = parseAboutVideo(fetch())
                // A close or retry since launch has changed generation, so this stale result is
                // dropped.
                if (ticket != generation) return@launch
                video = next
                // A null parse result maps to UNAVAILABLE, which retry accepts just like ERROR.
                phase = if (next != null) EasterEggPhase.READY else EasterEggPhase.UNAVAILABLE
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation from close is not reported as ERROR.
                throw cause
            } catch (_: Exception) {
                if (ticket == generation) phase = EasterEggPhase.ERROR
            }
        }
    }

    fun close() {
        generation++
        request?.cancel()
        request = null
        taps.reset()
        video = null
        phase = EasterEggPhase.CLOSED
    }
}
