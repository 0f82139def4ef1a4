/*
 * Downloads an asset into a new temp file under the cache directory through transferImage, run in
 * a child scope. The file is exposed through pending before the request starts and deleted if the
 * transfer throws an Exception.
 */
package com.mivatec.android

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

internal suspend fun MivatecApi.fetchImageFile(
    id: String,
    pending: Ref.ObjectRef<File?>,
    expected: ImageResource?,
    progress: (Long, Long) -> Unit
): File {
    require(Regex("[a-f0-9-]{36}").matches(id))
    // transferImage compares against this snapshot and abandons the transfer if the preview cache
    // generation moves on.
    val epoch = previewCache.generation()
    val directory = File(appContext.cacheDir, "saved-image-transfers").apply { mkdirs() }
    val target = File.createTempFile("transfer-", ".image", directory)
    pending.element = target
    val conn = connection("/api/v1/assets/$id/content?inline=1", "GET")
    conn.readTimeout = 15000
    return try {
        coroutineScope { transferImage(this@fetchImageFile, conn, expected, epoch, target, progress) }
    } catch (error: Exception) {
        target.delete()
        throw error
    } finally {
        conn.disconnect()
    }
}
