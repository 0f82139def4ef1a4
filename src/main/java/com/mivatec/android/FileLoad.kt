package com.mivatec.android

/**
 * The same shape as AssetLoad: an owner with at most one of a downloaded file or an error.
 */
internal data class FileLoad(
    val owner: String = "",
    val asset: CachedAsset? = null,
    val error: String? = null
)
