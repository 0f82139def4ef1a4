/*
 * Shows a saved library item's original asset inside the app. NativeAssetViewer checks that the
 * item is ready. For voice items it first asks the API for a playable converted asset. It then
 * downloads the asset to a cached file while showing byte progress, and passes that file to a PDF
 * pager, an extracted-text view or a media player, depending on the item's kind. PdfDocument
 * renders one page at a time off the main thread through renderPage. Each downloaded file belongs
 * to the producer that created it and is deleted when that producer is disposed or restarted.
 */
package com.mivatec.android

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val mediaInk = Color(0xFF1F2927)
private val mediaMuted = Color(0xFF68736F)

@Composable
fun NativeAssetViewer(item: LibraryItem, state: AppState) {
    // Items that are not "ready", or that have no assets, only get a note and fetch nothing.
    if (item.saveState != "ready" || item.assetIds.isEmpty()) {
        Text("原件仍在保存中，稍后刷新收藏再试。", color = mediaMuted)
        return
    }
    // Keyed on id and kind, so a different item refetches; a failed request yields null, which is
    // treated below like "still preparing".
    val voicePlayback by produceState<JSONObject?>(null, item.id, item.kind) {
        value = if (item.kind == "voice") {
            withContext(Dispatchers.IO) { runCatching { state.api.voicePlayback(item.id) }.getOrNull() }
        } else {
            null
        }
    }
    // Voice plays a separately converted asset named in the JSON, and a blank id counts as absent;
    // other kinds use their first stored asset.
    val playbackAssetID = if (item.kind == "voice") {
        voicePlayback?.optString("playback_asset_id")?.takeIf { it.isNotBlank() }
    } else {
        item.assetIds.firstOrNull()
    }
    if (item.kind == "voice" && playbackAssetID == null) {
        // The message comes from the server's "state" field, and a retry is offered only when the
        // server reports can_retry.
        val message = when (voicePlayback?.optString("state")) {
            "failed", "unsupported" -> "这段语音暂时无法转换为可播放格式；原件仍安全保存。"
            "waiting_for_original" -> "语音原件仍在保存中。"
            else -> "正在准备可播放的语音，稍后再试。"
        }
        Text(message, color = mediaMuted)
        if (voicePlayback?.optBoolean("can_retry") == true) {
            TextButton(onClick = { state.retryVoice(item) }) { Text("重试转换") }
        }
        return
    }
    val assetID = playbackAssetID ?: return
    // Ties a load result to account, item and asset, such as "u1:42:a9". The produced value
    // survives key changes until the new producer writes it, so this tag keeps an older file from
    // being shown.
    val owner = "${state.account}:${item.id}:$assetID"
    // Increasing this restarts the download and, through the keys of download below, resets the
    // progress display to a fresh transfer.
    var attempt by remember(item.id, assetID) { mutableIntStateOf(0) }
    var download by remember(state.account, item.id, assetID, attempt) {
        mutableStateOf(AssetTransfer())
    }
    // Publishing an owner-only load first marks the new key set as loading, before the old result
    // is replaced.
    val load by produceState(AssetLoad(), state.account, item.id, assetID, attempt) {
        value = AssetLoad(owner)
        // Holds the file between download and publication; clearing it after publishing means the
        // finally block deletes only a copy that never reached the state.
        var pending: CachedAsset? = null
        try {
            pending = state.api.cacheAsset(assetID) { bytes, total -> download = AssetTransfer(bytes, total) }
            value = AssetLoad(owner, pending)
            pending = null
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation still stops the coroutine instead of being reported as a
            // read error.
            throw cancelled
        } catch (failure: Exception) {
            value = AssetLoad(owner, error = "原件暂时无法读取，请重新尝试。")
        } finally {
            // Drop a downloaded copy that never made it into the state.
            pending?.file?.delete()
        }
        val completed = value.asset
        // Suspends until the keys change or the viewer leaves composition, then deletes the file
        // that this run published.
        awaitDispose { completed?.file?.delete() }
    }
    val asset = load.takeIf { it.owner == owner }?.asset
    // A missing asset means loading or failed; progress shows only while loading.
    if (asset == null) {
        if (load.error == null) {
            AssetDownloadIndicator(download)
        }
        Text(
            load.error ?: when (item.kind) {
                "video" -> "正在读取视频…"
                "voice" -> "正在读取语音…"
                else -> "正在打开文件…"
            },
            color = mediaMuted,
        )
        if (load.error != null) {
            // Bumping attempt changes the producer keys, which starts a new download.
            TextButton(onClick = { attempt++ }) { Text("重新下载") }
        }
        return
    }
    // Kinds other than file, video and voice render nothing here.
    when (item.kind) {
        "file" -> if (item.filePreviewAvailable) {
            PdfDocument(asset.file)
        } else {
            DocumentText(item, state)
        }
        "video" -> PrivateMediaPlayer(asset.file, video = true)
        "voice" -> PrivateMediaPlayer(asset.file, video = false)
    }
}

@Composable
fun PdfDocument(file: File) {
    var pageIndex by remember(file) { mutableIntStateOf(0) }
    // Both halves null means still loading; the file is reopened for every page change.
    val renderedPage by produceState<Pair<PdfPage?, String?>>(null to null, file, pageIndex) {
        value = withContext(Dispatchers.IO) {
            // Any exception, including the index check in renderPage, becomes the error text.
            runCatching { renderPage(file, pageIndex) to null }
                .getOrElse { null to "PDF 无法预览：文件可能受保护或已损坏。" }
        }
    }
    val page = renderedPage.first
    if (page == null) {
        if (renderedPage.second == null) {
            CircularProgressIndicator()
        }
        Text(renderedPage.second ?: "正在打开 PDF…", color = mediaMuted)
        return
    }
    Text(
        "第 ${pageIndex + 1} / ${page.pageCount} 页 · 原文件预览",
        color = mediaMuted,
    )
    Image(
        bitmap = page.bitmap.asImageBitmap(),
        contentDescription = "PDF 第 ${pageIndex + 1} 页",
        modifier = Modifier.fillMaxWidth().heightIn(max = 750.dp),
        contentScale = ContentScale.FillWidth,
    )
    Row(verticalAlignment = Alignment.Top) {
        // The buttons are disabled at the ends, so pageIndex stays within 0 until pageCount.
        TextButton(onClick = { pageIndex -= 1 }, enabled = pageIndex > 0) { Text("上一页") }
        TextButton(onClick = { pageIndex += 1 }, enabled = pageIndex + 1 < page.pageCount) { Text("下一页") }
    }
}

@Throws(IOException::class)
private fun renderPage(file: File, index: Int): PdfPage =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            require(index in 0 until renderer.pageCount)
            // The use blocks close the page, renderer and descriptor; only the bitmap and count
            // leave this function.
            renderer.openPage(index).use { page ->
                // Render the page onto a white, size-capped bitmap.
                val width = page.width.coerceIn(1, 1_600)
                // The width is capped at 1600 and the height follows the aspect ratio before its
                // own cap. A 612×792 page gives 612×792; a 2000×3000 page gives 1600 by 2400,
                // capped to 2200.
                val height = (width.toFloat() * page.height / page.width).toInt().coerceIn(1, 2_200)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // A new ARGB bitmap starts transparent, so without this fill, pages with no
                // background would show through to the UI.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                PdfPage(bitmap, renderer.pageCount)
            }
        }
    }

@Composable
fun DocumentText(item: LibraryItem, state: AppState) {
    // Fetched once per item id; a failure leaves null and falls through to the unsupported
    // message.
    val view by produceState<JSONObject?>(null, item.id) {
        value = withContext(Dispatchers.IO) {
            runCatching { state.api.documentView(item.id) }.getOrNull()
        }
    }
    val segments = view?.optJSONArray("segments")
    // Results from this source are hidden even when segments exist.
    if (view?.optString("source") == "local_ocr") {
        Text(
            "这个文件的旧版 OCR 结果暂不展示；等待后续多模态理解方案。",
            color = mediaMuted,
        )
    } else if (segments != null && segments.length() > 0) {
        Text("提取文字 · 非原文件排版", color = mediaMuted)
        // At most 200 segments are drawn, and non-object entries are skipped.
        for (index in 0 until segments.length().coerceAtMost(200)) {
            val segment = segments.optJSONObject(index) ?: continue
            Spacer(Modifier.height(12.dp))
            Text(segment.optString("locator"), color = mediaMuted)
            Text(segment.optString("text"), color = mediaInk)
        }
    } else {
        Text("当前文件格式暂不支持 App 内预览；原件已保存在你的私人资料库中。", color = mediaMuted)
    }
}
