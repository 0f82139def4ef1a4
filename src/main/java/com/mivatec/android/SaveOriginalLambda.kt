package com.mivatec.android

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal class SaveOriginalLambda(
    private val context: Context,
    private val uri: Uri,
    private val file: File,
    private val status: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Blocking stream copy runs on IO; status updates happen back on the caller's context.
            withContext(Dispatchers.IO) { CopyToUriLambda(context, uri, file).invoke(this) }
            status.value = "原图已保存"
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            status.value = "保存失败，请重试"
        }
    }
}

internal suspend fun saveImageCopy(context: Context, uri: Uri, file: File, onStatus: (String) -> Unit): Unit = coroutineScope {
    val status = mutableStateOf<String?>(null)
    SaveOriginalLambda(context, uri, file, status)(this); status.value?.let(onStatus)
}
