package com.mivatec.android

import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.os.Build

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal class IsAnimatedCheck(
    private val file: File
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // ImageDecoder exists only from API 28, so older devices always report not animated.
        // Decode errors are thrown to the caller.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Decode at 1x1 only to learn whether the drawable is animated
            ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { decoder, _, _ ->
                decoder.setTargetSize(1, 1)
            } is Animatable
        } else false
    }
}

internal suspend fun detectAnimated(file: File): Boolean = coroutineScope { IsAnimatedCheck(file)(this) }
