package com.mivatec.android

import androidx.compose.runtime.MutableState

import java.io.File

/**
 * Adapts receiveState to a single-argument callback by binding the five state holders; each
 * received value is forwarded unchanged.
 */
internal class PreviewReceiveState(
    private val accessRevoked: MutableState<Boolean>,
    private val shown: MutableState<LocalSavedImage?>,
    private val original: MutableState<File?>,
    private val originalMeta: MutableState<ImageResource?>,
    private val status: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiveState(accessRevoked = accessRevoked, shown = shown, original = original, originalMeta = originalMeta, status = status, value = value)
    }
}

internal fun receiveState(
    accessRevoked: MutableState<Boolean>,
    shown: MutableState<LocalSavedImage?>,
    original: MutableState<File?>,
    originalMeta: MutableState<ImageResource?>,
    status: MutableState<String>,
    value: String
) {
    // Revoked access hides the picture and deletes any downloaded original.
    if (value == "forbidden") { accessRevoked.value = true; shown.value = null; original.value?.delete(); original.value = null; originalMeta.value = null }
    status.value = imageVariantMessage(value)
}
