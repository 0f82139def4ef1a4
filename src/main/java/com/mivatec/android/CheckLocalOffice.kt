/*
 * Runs validateLocalOffice, passing a cancellation check as its callback, and turns the result
 * into success plus an optional failure message.
 */
package com.mivatec.android

import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun checkLocalOffice(
    file: File,
    format: String,
): Pair<Boolean, String?> {
    val task = coroutineContext

    return try {
        validateLocalOffice(file, format) { task.ensureActive() }
        Pair(true, null)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failed check.
        throw cancelled
    } catch (error: Exception) {
        Pair(false, localOfficeFailure(error.message.orEmpty()))
    }
}
