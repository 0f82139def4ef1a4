/*
 * Shows the images of one saved library item, with paging between them, a view that sharpens in
 * steps, and actions to view or save the original. SavedImageDetail picks an asset by index and
 * keys SavedImageContent on its id, so each image starts with fresh state. SavedImageContent first
 * shows an optional thumbnail, then the PREVIEW tier, then the HD tier when the viewport calls for
 * it, and finally the downloaded original on request. shownRank stops a lower tier from replacing
 * a higher one. A "forbidden" state clears what is shown and deletes the downloaded original,
 * which is also deleted when the content leaves composition.
 */
package com.mivatec.android

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.NavigateBefore
import androidx.compose.material.icons.rounded.NavigateNext
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sizes from 1048576 bytes up show in MB with one decimal, so 1572864 gives "1.5 MB". Smaller
 * sizes round up to whole KB, so 1 gives 1 KB, 1025 gives 2 KB and 0 gives 0 KB. A null size gives
 * the unknown-size label.
 */
internal fun imageSize(bytes: Long?) = when {
    bytes == null -> "大小未知"
    bytes >= 1048576 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)
    else -> "${(bytes + 1023) / 1024} KB"
}

internal fun formatItemBytes(bytes: Long) = bytes.sizeLabel()

@Composable
internal fun SavedImageDetail(item: LibraryItem, api: MivatecApi) {
    // Remembered per item id, so switching to another item starts again at its first image.
    var index by remember(item.id) { mutableIntStateOf(0) }
    val id = item.assetIds.getOrNull(index)
    // An empty asset list gives a null id, so only the unavailable message shows.
    if (id == null) { Text("图片暂不可用"); return }
    // The pager appears only for two or more images, and its buttons are disabled at either end,
    // which keeps index within assetIds.
    if (item.assetIds.size > 1) {
        Row { TextButton({ index-- }, enabled = index > 0) { Icon(Icons.Rounded.NavigateBefore, "上一张") }
            Text("${index + 1} / ${item.assetIds.size}"); TextButton({ index++ }, enabled = index < item.assetIds.lastIndex) { Icon(Icons.Rounded.NavigateNext, "下一张") } }
    }
    // key(id) discards all remembered state of the previous image. Only the first image gets the
    // item thumbnail as a placeholder.
    key(id) { SavedImageContent(id, if (index == 0) item.thumbnailId else null, api) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SavedImageContent(id: String, thumbnailId: String?, api: MivatecApi) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val shown = remember { mutableStateOf<LocalSavedImage?>(null) }
    // 0 means nothing shown, 1 preview, 2 HD and 3 original. Each loader checks it so a slower,
    // lower tier cannot overwrite a better one.
    var shownRank by remember { mutableIntStateOf(0) }
    // Downloaded original, reused by both view and save, and deleted on forbidden or on dispose.
    var original: File? by remember { mutableStateOf(null) }
    var viewingOriginal by remember { mutableStateOf(false) }
    var originalMeta: ImageResource? by remember { mutableStateOf(null) }
    var status by remember { mutableStateOf("正在准备清晰图片") }
    var fullscreen by remember { mutableStateOf(false) }
    // Largest size the picture area has had. The HD decision uses it.
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Each increment restarts both loading effects with a forced refresh.
    var retry by remember { mutableIntStateOf(0) }
    // Running original download. Buttons check isActive so only one runs at a time, and the cancel
    // button cancels it.
    var busy by remember { mutableStateOf<Job?>(null) }
    var progress by remember { mutableStateOf("") }
    // Held across the document picker, because the launcher result only carries the chosen uri.
    var pendingSave: File? by remember { mutableStateOf(null) }
    var accessRevoked by remember { mutableStateOf(false) }
    // Skipped when the thumbnail is the image itself, since the preview load covers it.
    val thumbnail by produceState<Bitmap?>(null, thumbnailId) {
        if (thumbnailId != null && thumbnailId != id) value = withContext(Dispatchers.IO) { loadThumbnailBitmap(api, thumbnailId) }
    }
    fun receive(state: String) {
        // Revoked access drops every shown tier and the cached original, so the thumbnail fallback
        // is hidden too. The status message is still set below.
        if (state == "forbidden") { accessRevoked = true; shown.value = null; shownRank = 0; viewingOriginal = false; original?.delete(); original = null; originalMeta = null }
        status = imageVariantMessage(state)
    }
    // Also runs when key(id) swaps images, so each temporary original lives only as long as its
    // image view.
    DisposableEffect(Unit) { onDispose { original?.delete(); original = null } }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/*")) { uri ->
        val source = pendingSave; pendingSave = null
        if (uri != null && source != null) scope.launch { saveImageCopy(context, uri, source) { status = it } }
    }
    // Reuses the cached original while it still exists as a file. Otherwise it downloads with the
    // known metadata and caches the result.
    suspend fun originalFile(): File {
        original?.takeIf(File::isFile)?.let { return it }
        val metadata = originalMeta ?: api.imagePresentations.known(id)?.original
        var percent = -1
        // With a known total, progress is a percentage: 5,000,000 of 20,000,000 gives 25. Without
        // one it counts 262,144-byte steps, so 600,000 gives 2. Either way progress is updated
        // only when the value changes.
        val file = api.downloadImageFile(id, metadata) { transferred, total ->
            val next = if (total > 0) (transferred * 100 / total).toInt() else (transferred / 262_144).toInt()
            if (next != percent) {
                percent = next
                // The label is set through the scope rather than directly from the download
                // callback.
                scope.launch {
                    progress = if (total > 0) "正在获取原图 $next%" else "正在获取原图 ${formatItemBytes(transferred)}"
                }
            }
        }; original = file; return file
    }

    fun loadOriginal(saveOnly: Boolean) {
        if (busy?.isActive == true) return
        busy = scope.launch {
            // Cancellation sets a message and is rethrown so the job still ends as cancelled. 401,
            // 403, or 404 with code NOT_FOUND count as revoked access, and any other error gives a
            // retryable failure. finally clears progress, which also hides the cancel row.
            try {
                progress = "正在获取原图"; val file = originalFile()
                // Saving only opens the picker with a file name whose extension comes from the
                // MIME type, detected from the file when metadata lacks it. Viewing marks rank 3
                // and opens fullscreen.
                if (saveOnly) {
                    pendingSave = file
                    val mime = originalMeta?.mime ?: withContext(Dispatchers.IO) { detectMime(file) }
                    val extension = when (mime) {
                        "image/avif" -> "avif"
                        "image/heic", "image/heif" -> "heic"
                        "image/jpeg" -> "jpg"
                        "image/webp" -> "webp"
                        "image/bmp" -> "bmp"
                        "image/gif" -> "gif"
                        "image/png" -> "png"
                        "image/svg+xml" -> "svg"
                        else -> "img"
                    }
                    save.launch("MivaTec-image.$extension")
                } else { val animated = originalMeta?.animated ?: withContext(Dispatchers.IO) { detectAnimated(file) }; viewingOriginal = true; shownRank = 3; shown.value = LocalSavedImage(file, animated); status = "原图"; fullscreen = true }
            } catch (cancelled: CancellationException) { status = "已取消，仍可查看当前图片"; throw cancelled }
            catch (error: Exception) { if (error is ApiException && (error.status in setOf(401, 403) || (error.status == 404 && error.code == "NOT_FOUND"))) receive("forbidden") else status = "原图获取失败，请重试" }
            finally { progress = "" }
        }
    }

    LaunchedEffect(id, retry) {
        // retry > 0 forces a refresh. Status updates go through receive, so forbidden states clear
        // the view.
        val preview = api.imagePresentations.preview(id, ImageTier.PREVIEW, retry > 0, { receive(it) })
        originalMeta = api.imagePresentations.known(id)?.original
        // A retry after HD or the original is shown does not downgrade it. A preview arriving
        // clears an earlier revoked flag.
        if (preview != null && !viewingOriginal && shownRank <= 1) {
            accessRevoked = false
            shownRank = 1; shown.value = LocalSavedImage(preview.file, preview.resource.animated); status = ""
        }
    }
    // Waits until something is shown and metadata is known, then asks imageTier whether the
    // viewport against the original's dimensions needs HD.
    LaunchedEffect(viewport, shown.value != null, originalMeta, retry) {
        val meta = originalMeta
        if (shown.value != null && !viewingOriginal && meta != null &&
            imageTier(viewport.width, viewport.height, meta.width, meta.height) == ImageTier.HD
        ) {
            val hd = api.imagePresentations.preview(id, ImageTier.HD, retry > 0, { receive(it) })
            if (hd != null && !viewingOriginal) {
                shownRank = 2
                shown.value = LocalSavedImage(hd.file, hd.resource.animated); status = ""
            }
        }
    }

    @Composable
    fun Picture(modifier: Modifier, interactive: Boolean) {
        // The viewport is replaced when either dimension grows, so entering fullscreen can raise
        // the tier, but returning to the inline view does not lower it.
        Box(modifier.background(Color(0xFFF3F4F1)).onSizeChanged {
            if (it.width > viewport.width || it.height > viewport.height) viewport = it
        }, contentAlignment = Alignment.Center) {
            // update runs on each recomposition, reapplying mode, callbacks and image to the same
            // view. A tap opens fullscreen only from the inline, non-interactive picture.
            shown.value?.let { image ->
                AndroidView(factory = ::SavedImageSurface, modifier = Modifier.fillMaxSize(), onRelease = SavedImageSurface::release, update = { view -> view.setInteractive(interactive); view.setOnTap { if (!interactive) fullscreen = true }; view.setOnFailure { status = "此图片暂不能显示，可保存原图后用其他应用打开" }; view.show(image.file, image.animated) })
            } ?: thumbnail?.takeIf { !accessRevoked }?.let {
                // Thumbnail fallback, shown before any tier loads unless access was revoked, then
                // placeholder text.
                Image(it.asImageBitmap(), "图片预览", Modifier.fillMaxSize().clickable { fullscreen = true })
            } ?: Text("图片预览", color = Color.Gray)
        }
    }
    @Composable
    fun Actions() {
    if (status.isNotEmpty()) Text(status, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodySmall)
    // Visible only while a download reports progress.
    if (progress.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) { Text(progress, Modifier.weight(1f)); TextButton({ busy?.cancel() }) { Text("取消") } }
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The size label reads originalMeta bytes, which stays unknown until the preview effect
        // fills the metadata.
        TextButton({ loadOriginal(false) }, enabled = busy?.isActive != true && !accessRevoked) { Text("查看原图 · ${imageSize(originalMeta?.bytes)}") }
        TextButton({ loadOriginal(true) }, enabled = busy?.isActive != true && !accessRevoked) { Icon(Icons.Rounded.Save, null); Text("保存原图") }
    }
    // Offered only when a message is showing, nothing is downloading and no original has been
    // fetched.
    if (status.isNotEmpty() && progress.isEmpty() && original == null) TextButton({ retry++ }) { Icon(Icons.Rounded.Refresh, null); Text("重试") }
    }

    // The same-height spacer keeps the layout from jumping and leaves a single picture, the
    // dialog's, while fullscreen.
    if (!fullscreen) Picture(Modifier.fillMaxWidth().height(360.dp), false) else Spacer(Modifier.height(360.dp))
    Actions()
    // usePlatformDefaultWidth = false lets the dialog fill the screen. Actions repeat inside it so
    // download and save stay reachable.
    if (fullscreen) Dialog(onDismissRequest = { fullscreen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFFFAFAF8)) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { TextButton({ fullscreen = false }) { Icon(Icons.Rounded.Close, "关闭") } }
                Picture(Modifier.fillMaxWidth().weight(1f), true)
                Text("双指缩放 · 拖动查看", style = MaterialTheme.typography.bodySmall)
                Actions()
            }
        }
    }
}
