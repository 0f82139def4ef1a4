/*
 * Holds an owner string plus an optional cached asset and optional error text.
 */
package com.mivatec.android

internal data class AssetLoad(
    val owner: String = "",
    val asset: CachedAsset? = null,
    val error: String? = null
)
