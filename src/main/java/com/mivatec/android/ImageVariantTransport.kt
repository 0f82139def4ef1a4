package com.mivatec.android

import java.io.File

internal interface ImageVariantTransport {
    suspend fun manifest(id: String): ImageManifest
    suspend fun prepare(id: String, tier: ImageTier): ImageManifest
    /**
     * The progress callback gets two counts, and the second is -1 while the total is unknown.
     */
    suspend fun download(
        resource: ImageResource,
        progress: (Long, Long) -> Unit,
    ): File
}
