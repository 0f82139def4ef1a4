/*
 * Streams an asset response into a file while a sibling coroutine disconnects the connection on
 * cancellation, so blocking reads end.
 */
package com.mivatec.android

import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal suspend fun MivatecApi.downloadAsset(
    conn: HttpURLConnection,
    target: File,
    progress: (Long, Long) -> Unit,
    epoch: Long,
): CachedAsset = coroutineScope {
    // It is started undispatched so the watcher is in place before the blocking responseCode call.
    val cancellation = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) { awaitConnectionCancellation(conn) }
    try {
        val status = conn.responseCode
        if (status != HttpURLConnection.HTTP_OK) {
            read(conn)
            throw ApiException(status, "原件暂时不可用")
        }
        // 512 MiB is passed as the copy limit, and the check aborts on coroutine cancellation or
        // when the cache generation moves off epoch.
        conn.inputStream.use { input ->
            target.outputStream().use { output -> copyAssetStream(input, output, conn.contentLengthLong, 512L * 1024 * 1024, { coroutineContext.ensureActive(); if (imageCache.generation() != epoch) throw CancellationException("Asset session changed") }, progress) }
        }
        // Parameters are dropped, so "image/png; x=y" gives "image/png".
        CachedAsset(target, conn.contentType?.substringBefore(';')?.trim() ?: "application/octet-stream")
    } finally {
        // The watcher never finishes on its own, so without this cancel coroutineScope would never
        // return.
        cancellation.cancel()
    }
}
