/*
 * Record of one image file: asset id, MIME type, byte count, pixel dimensions and digest; animated
 * defaults to false.
 */
package com.mivatec.android

data class ImageResource(
    val assetId: String,
    val mime: String,
    val bytes: Long,
    val width: Int,
    val height: Int,
    val sha256: String,
    val animated: Boolean = false,
)
