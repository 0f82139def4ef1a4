package com.mivatec.android

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class OriginalProgressUpdater(
    private val total: Long,
    private val percent: Int,
    private val read: Long,
    private val busy: MutableState<Job?>,
    private val progress: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only report progress while the download job is still running
        if (busy.value?.isActive == true) {
            // A total of zero or less means unknown length, so bytes read are shown instead of a
            // percentage.
            progress.value = if (total > 0L) "下载原图 $percent%" else "已下载 ${imageSize(read)}"
        }
    }
}
