package com.mivatec.android

import android.graphics.Bitmap

/**
 * One rendered page, paired with the page count of its document.
 */
internal data class PdfPage(
    val bitmap: Bitmap,
    val pageCount: Int,
)
