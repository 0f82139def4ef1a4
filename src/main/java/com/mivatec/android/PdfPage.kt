package com.mivatec.android

import android.graphics.Bitmap

/**
 * Bitmap paired with an integer count; visible only within this file.
 */
private data class PdfPage(
    val bitmap: Bitmap,
    val count: Int,
)
