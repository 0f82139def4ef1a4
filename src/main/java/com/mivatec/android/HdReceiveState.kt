package com.mivatec.android

import androidx.compose.runtime.MutableState

import java.io.File

/**
 * Same adapter shape as PreviewReceiveState: binds the state holders so receiveState can be passed
 * where a (String) -> Unit is expected.
 */
internal class HdReceiveState(
    private val accessRevoked: MutableState<Boolean>,
    private val shown: MutableState<LocalSavedImage?>,
    private val original: MutableState<File?>,
    private val originalMeta: MutableState<ImageResource?>,
    private val status: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiveState(
            accessRevoked = accessRevoked,
            shown = shown,
            original = original,
            originalMeta = originalMeta,
            status = status,
            value = value
        )
    }
}
