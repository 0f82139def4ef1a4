package com.mivatec.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.io.File

class OriginalFileDisposer(
    private val original: MutableState<File?>
) : DisposableEffectResult {
    /**
     * Deletes the file when the effect leaves; null means nothing to remove.
     */
    override fun dispose() {
        original.value?.delete()
    }
}
