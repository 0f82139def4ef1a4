package com.mivatec.android

import android.graphics.BitmapFactory

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal class MimeTypeCheck(private val file: File) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // Bounds-only decode reads the header without allocating pixels; outMimeType stays null
        // when undecodable.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        return options.outMimeType
    }
}

internal suspend fun detectMime(file: File): String? = coroutineScope { MimeTypeCheck(file)(this) }
