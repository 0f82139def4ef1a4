package com.mivatec.android

import java.net.HttpURLConnection

import kotlinx.coroutines.awaitCancellation

// Suspends until cancelled, then drops the connection so a blocked read is interrupted.
internal suspend fun awaitConnectionCancellation(conn: HttpURLConnection): Nothing =
    try {
        // Never returns normally; only cancellation gets past here to the disconnect.
        awaitCancellation()
    } finally {
        conn.disconnect()
    }
