/*
 * Downloads an asset by id into a new temp file under a private cache directory, using
 * downloadAsset for the transfer.
 */
package com.mivatec.android

import java.io.File

import kotlin.jvm.internal.Ref

internal suspend fun MivatecApi.cacheAssetBody(
    id: String, pending: Ref.ObjectRef<File?>, progress: (Long, Long) -> Unit
): CachedAsset {
    require(Regex("[a-f0-9-]{36}").matches(id))
    // The cache generation is captured here, and downloadAsset aborts if it changes mid-copy.
    val epoch = imageCache.generation()
    val directory = File(appContext.cacheDir, "mivatec-private").apply(File::mkdirs)
    val target = File.createTempFile("mivatec-", ".asset", directory)
    pending.element = target
    val conn = connection("/api/v1/assets/${enc(id)}/content?inline=1", "GET")
    return try {
        downloadAsset(conn, target, progress, epoch)
    } catch (exception: Exception) {
        // Any failure, cancellation included, removes the partial file before rethrowing.
        target.delete()
        throw exception
    } finally {
        conn.disconnect()
    }
}
