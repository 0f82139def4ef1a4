package com.mivatec.android

import android.content.Context
import android.net.Uri

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class CopyToUriLambda(
    private val context: Context,
    private val uri: Uri,
    private val file: File
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // openOutputStream may return null; use still closes correctly and the error throws
        // IllegalStateException.
        context.contentResolver.openOutputStream(uri).use { out ->
            out ?: error("Destination unavailable")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Checked before each 64 KiB read so cancellation stops the copy between
                    // chunks.
                    scope.ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                }
            }
        }
    }
}
