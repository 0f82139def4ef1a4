package com.mivatec.android

import java.net.HttpURLConnection
import kotlinx.coroutines.awaitCancellation

// Suspends until cancelled, then disconnects so a blocked read on the connection returns.
internal suspend fun awaitCancellationAndDisconnect(conn: HttpURLConnection): Nothing =
    try {
        awaitCancellation()
    } catch (error: Throwable) {
        // Cancellation arrives as a Throwable here; rethrowing keeps the coroutine cancelled.
        conn.disconnect()
        throw error
    }
