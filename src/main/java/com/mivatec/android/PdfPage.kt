package com.mivatec.android

import android.graphics.Bitmap

/**
 * Bitmap paired with an integer count.
 */
internal data class PdfPage(
    val bitmap: Bitmap,
    val count: Int,
)
