/*
 * Downloads the first asset of a library item into a cached file, shows progress or an error with
 * a retry button, then renders the file by format: an office viewer for docx and pptx, a PDF view,
 * a notice for doc and ppt, or extracted text otherwise. One owner string keys every remembered
 * value, so switching account or item resets the retry count, progress and open error. The
 * producer owns the downloaded file and deletes it when disposed.
 */
package com.mivatec.android

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun FileDocumentViewer(item: LibraryItem, state: AppState, modifier: Modifier) {
    // For account a, item 7 and assets x and y, this gives "a:7:x, y".
    val owner = "${state.account}:${item.id}:${item.assetIds.joinToString()}"
    // Pressing retry increments this value, which restarts the producer and replaces the transfer
    // with a fresh one.
    var attempt by remember(owner) { mutableIntStateOf(0) }
    var transfer by remember(owner, attempt) { mutableStateOf(AssetTransfer()) }
    val result by produceState(FileLoad(), owner, item.saveState, attempt) {
        // Resetting to an empty result on each run brings the progress view back after a retry.
        value = FileLoad(owner)
        // Only items marked "ready" that have at least one asset are downloaded.
        if (item.saveState != "ready" || item.assetIds.isEmpty()) {
            value = FileLoad(owner, error = "文件仍在保存，稍后可以打开。")
            return@produceState
        }
        var downloading: CachedAsset? = null
        try {
            // Only the first asset is fetched, and each progress callback replaces the transfer so
            // the indicator redraws.
            downloading = state.api.cacheAsset(item.assetIds.first()) { read, total ->
                transfer = AssetTransfer(read, total)
            }
            value = FileLoad(owner, downloading)
            // Clearing the reference after handing the file to the state keeps the finally block
            // from deleting it.
            downloading = null
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            value = FileLoad(owner, error = "文件下载未完成，请检查网络后重试。")
        } finally {
            // A download that was not handed over to the state is discarded.
            downloading?.file?.delete()
        }
        // Captured locally so disposal deletes this run's file even after the value changes.
        val disposableAsset = value.asset
        awaitDispose { disposableAsset?.file?.delete() }
    }
    // Results still belonging to a previous item are not shown.
    val asset = result.takeIf { it.owner == owner }?.asset
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Uses the name in the item's "filename" field and falls back to the title when that is blank.
    val fileName = item.original.optString("filename").ifBlank { item.title }
    // The MIME type is empty until the download finishes.
    val format = localFileFormat(fileName, asset?.mime.orEmpty(), item.filePreviewAvailable)
    var openError by remember(owner) { mutableStateOf<String?>(null) }
    val readingPreferences = remember(context) {
        context.getSharedPreferences("file_reading_progress", Context.MODE_PRIVATE)
    }
    val progressKey = remember(owner) {
        fileProgressKey(state.account, item.id, item.assetIds.firstOrNull().orEmpty())
    }
    Column(modifier.padding(bottom = 72.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(fileName, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (asset != null) {
                TextButton(onClick = {
                    scope.launch { openError = openPrivateFileExternally(context, asset.file, fileName, format) }
                }) { Text("打开文件") }
            }
        }
        openError?.let { Text(it, Modifier.padding(16.dp)) }
        if (asset == null) {
            Column(Modifier.fillMaxWidth().padding(24.dp)) {
                // The progress bar shows only while no error is present.
                if (result.error == null) AssetDownloadIndicator(transfer)
                Text(result.error ?: "正在下载原文件…", modifier = Modifier.padding(vertical = 12.dp))
                if (result.error != null) {
                    TextButton(onClick = { attempt++ }) { Text("重试下载") }
                }
            }
        } else when (format) {
            "docx", "pptx" -> LocalOfficeDocument(
                asset.file,
                format,
                readingPreferences,
                progressKey,
                Modifier.fillMaxWidth().weight(1f),
            )
            "pdf" -> Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            ) { PdfDocument(asset.file) }
            "doc", "ppt" -> Text(
                "这种文件暂不支持内置排版阅读，可用其他应用打开。",
                Modifier.padding(24.dp),
                color = Muted,
            )
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                DocumentText(item, state)
            }
        }
    }
}

@Composable
fun AssetDownloadIndicator(transfer: AssetTransfer) {
    // A bar with a fill level is used when a fraction is known, otherwise an indeterminate one.
    transfer.fraction?.let {
        LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth())
    } ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    Text(transfer.label, modifier = Modifier.padding(top = 8.dp), color = Muted)
}
