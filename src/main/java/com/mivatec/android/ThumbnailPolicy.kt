package com.mivatec.android

internal fun thumbnailAssetCandidates(
    kind: String,
    thumbnailId: String?,
    assetIds: List<String>,
    lifecycle: String
): List<String> {
    // Only active items get a thumbnail candidate.
    if (lifecycle != "active") return emptyList()
    // These kinds need no separate candidate when the thumbnail is one of their own assets.
    if (kind in setOf("image", "") && thumbnailId in assetIds) return emptyList()
    return listOfNotNull(thumbnailId)
}

internal fun thumbnailSampleSize(width: Int, height: Int, maxEdge: Int): Int {
    require(width > 0 && height > 0 && maxEdge > 0)
    var size = 1
    while (maxOf(width, height).toLong() / size > maxEdge) size *= 2
    return size
}
