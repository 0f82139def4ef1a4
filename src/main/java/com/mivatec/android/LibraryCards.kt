/*
 * Builds the card rows for a saved-items library list. librarySourceLabel turns an item's kind and
 * URL into a short source name, and LibraryRow joins that name with a formatted time to make its
 * metadata line. LibraryRow chooses a layout from the item kind: a full-width image, a video
 * thumbnail with a play badge, or a small trailing thumbnail. Each of these images comes from the
 * private Thumbnail composable, which loads and downsamples bitmaps off the main thread and
 * retries before falling back.
 */
package com.mivatec.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shared palette: ink for titles, muted for secondary text, pale for selection and thumbnail
 * backgrounds, and accent for the preview bar, spinner and unread dot.
 */
private val CardInk = Color(0xFF202821)
private val CardMuted = Color(0xFF747A70)
private val CardPale = Color(0xFFEBEEE7)
private val CardAccent = Color(0xFF315A4E)

/**
 * Priority order: a non-null formLabel wins outright, then each non-link kind maps to a fixed
 * label (unknown kinds get a generic one), and only links are labelled from their URL host.
 */
fun librarySourceLabel(kind: String, url: String, formLabel: String? = null): String {
    formLabel?.let { return it }
    if (kind != "link") return when (kind) {
        "voice" -> "语音"; "image" -> "图片"; "video" -> "视频"; "contact" -> "名片"; "location" -> "位置"; "file" -> "文件"; "text" -> "文字"; "emoji" -> "表情"; else -> "资料"
    }
    // A malformed URL throws inside the URI constructor and a URI without a host yields null, so
    // both become "" and fall through to the blank-host label.
    val host = runCatching { URI(url).host.orEmpty().lowercase() }.getOrDefault("")
    return when {
        host == "mp.weixin.qq.com" -> "微信公众号"
        // A host matches either exactly or as a dot-prefixed subdomain, so "m.toutiao.com" matches
        // but "nottoutiao.com" does not.
        host == "toutiao.com" || host.endsWith(".toutiao.com") -> "今日头条"
        host == "douyin.com" || host.endsWith(".douyin.com") -> "抖音"
        host == "xiaohongshu.com" || host.endsWith(".xiaohongshu.com") || host == "xhslink.com" -> "小红书"
        host == "zhihu.com" || host.endsWith(".zhihu.com") -> "知乎"
        host.isBlank() -> "网页"
        else -> host.removePrefix("www.")
    }
}

@Composable
fun LibraryRow(item: LibraryItem, api: MivatecApi, thumbnailRefresh: Int, sourceLabel: String?, selected: Boolean, loading: Boolean, compact: Boolean, imageFilter: Boolean, onClick: () -> Unit) {
    val label = librarySourceLabel(item.kind, item.url, sourceLabel)
    // item.time is treated as epoch seconds and scaled to milliseconds. A value of zero or less
    // produces no time text.
    val time = if (item.time > 0) SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(item.time * 1000)) else ""
    // Blank parts are dropped before joining, so a missing time leaves just the label with no
    // dangling separator.
    val metadata = listOf(label, time).filter { it.isNotBlank() }.joinToString(" · ")
    val hasImage = item.kind in setOf("image", "emoji")
    // An item counts as video either by its kind or when its URL is recognised as a video page, so
    // a link item can also get the video layout.
    val video = item.kind == "video" || ToutiaoSourceAdapter.isVideoPage(item.url)
    // The selection highlight fades in and out over 140 ms instead of switching instantly.
    val selectionColor by animateColorAsState(
        targetValue = if (selected) CardPale.copy(alpha = 0.55f) else Color.Transparent,
        animationSpec = tween(140),
        label = "library-row-selection"
    )

    Column(
        Modifier.fillMaxWidth().background(selectionColor).clickable(onClick = onClick).padding(horizontal = if (compact) 15.dp else 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (hasImage) {
            // Image rows use a larger decode limit (1024 instead of the default 256). imageFilter
            // makes the image taller: 167/210 dp instead of 119/146 dp for compact/regular.
            Thumbnail(
                item,
                api,
                thumbnailRefresh,
                Modifier.fillMaxWidth().height(if (imageFilter) { if (compact) 167.dp else 210.dp } else { if (compact) 119.dp else 146.dp }),
                maxEdge = 1024
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 17.dp), verticalAlignment = Alignment.CenterVertically) {
            if (video) {
                Box {
                    Thumbnail(item, api, thumbnailRefresh, Modifier.size(width = if (compact) 76.dp else 94.dp, height = if (compact) 54.dp else 65.dp))
                    // The play glyph sits on a translucent dark chip in the thumbnail's
                    // bottom-left corner.
                    Text(
                        "\u25B6",
                        color = Color.White,
                        fontSize = 13.sp,
                        modifier = Modifier.align(Alignment.BottomStart).padding(4.dp).clip(RoundedCornerShape(3.dp)).background(CardInk.copy(alpha = 0.72f)).padding(horizontal = 5.dp)
                    )
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // An untitled item falls back to its source label. Video titles get three lines,
                // since their row is taller than the text column.
                Text(
                    item.title.ifBlank { label },
                    color = CardInk,
                    fontSize = if (compact) 15.sp else 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = if (compact) 24.sp else 26.sp,
                    maxLines = if (video) 3 else 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Text items show a short preview when it differs from the title.
                if (item.kind == "text") {
                    val preview = item.note.ifBlank { item.original.optString("text") }
                    // Comparing trimmed text hides a preview that would only repeat the title.
                    if (preview.isNotBlank() && preview.trim() != item.title.trim()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            Box(Modifier.width(2.dp).height(32.dp).background(CardAccent.copy(alpha = 0.25f)))
                            Text(preview, color = CardMuted, fontSize = 13.sp, lineHeight = 22.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                Text(metadata, color = CardMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The trailing thumbnail is only for kinds without another visual, such as links and
            // files. Image, emoji, video, text and voice items never get it.
            if (!hasImage && !video && item.kind != "text" && item.kind != "voice") {
                Thumbnail(item, api, thumbnailRefresh, Modifier.size(if (compact) 54.dp else 66.dp))
            }
            // A fixed 8×16 dp slot keeps the title column the same width whether the spinner, the
            // unread dot or nothing is shown. The spinner takes precedence over the dot.
            Box(Modifier.width(8.dp).height(16.dp), contentAlignment = Alignment.Center) {
                if (loading) CircularProgressIndicator(Modifier.size(8.dp), color = CardAccent, strokeWidth = 1.dp)
                else if (item.readState == "unread") Box(Modifier.size(4.dp).clip(RoundedCornerShape(4.dp)).background(CardAccent))
            }
        }
    }
}

/**
 * Tries each candidate asset in order, taking the first that decodes to a bitmap. If all fail, an
 * active image or emoji falls back to a prepared thumbnail preview. The app icon placeholder shows
 * until a bitmap is available.
 */
@Composable
private fun Thumbnail(item: LibraryItem, api: MivatecApi, refresh: Int, modifier: Modifier, maxEdge: Int = 256) {
    val assetCandidates = thumbnailAssetCandidates(item.kind, item.thumbnailId, item.assetIds, item.lifecycle)
    // The producer restarts whenever the item id, candidate list, refresh counter or size limit
    // changes, so bumping refresh forces a reload.
    val bitmap by produceState<Bitmap?>(null, item.id, assetCandidates, refresh, maxEdge) {
        // Clearing first stops the previous key's bitmap from showing while the new one loads.
        value = null
        for (id in assetCandidates) {
            repeat(2) { attempt ->
                val result = try {
                    withContext(Dispatchers.IO) {
                        val data = api.assetBytes(id)
                        // The first decode reads only the dimensions so that inSampleSize can be
                        // set from them, and the second decode builds a smaller bitmap from the
                        // same bytes.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // Undecodable bytes make decodeByteArray return null, which is handled
                        // like a failed fetch and retried.
                        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                        val sample = thumbnailSampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
                        BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    }
                } catch (error: CancellationException) {
                    // Cancellation must propagate so that the producer stops when its keys change
                    // or it leaves composition. The general catch below would otherwise swallow
                    // it.
                    throw error
                } catch (error: Exception) {
                    if (BuildConfig.DEBUG) {
                        // Only the exception class name is logged, and only in debug builds.
                        Log.d("MivaTecThumbnail", "load-failed type=${error.javaClass.simpleName}")
                    }
                    null
                }
                if (result != null) {
                    value = result
                    return@produceState
                }
                // Each candidate gets at most two fetches with one 800 ms pause between them. Two
                // failing candidates therefore cost four fetches and 1.6 s of waiting.
                if (attempt == 0) delay(800)
            }
        }
        // Reached only when no candidate produced a bitmap. Any null along the way (no asset id,
        // no preview, or a failed file decode) leaves the placeholder.
        if (item.kind in setOf("image", "emoji") && item.lifecycle == "active") {
            val source = item.assetIds.firstOrNull() ?: return@produceState
            val preview = api.imagePresentations.preview(source, ImageTier.THUMB) ?: return@produceState
            value = withContext(Dispatchers.IO) {
                BitmapFactory.decodeFile(preview.file.path, BitmapFactory.Options().apply {
                    inSampleSize = thumbnailSampleSize(preview.resource.width, preview.resource.height, maxEdge)
                })
            }
        }
    }
    Box(modifier.clip(RoundedCornerShape(4.dp)).background(CardPale), contentAlignment = Alignment.Center) {
        // The bitmap is cropped to fill the box. The placeholder icon stays at 25 dp, centred on
        // the pale background.
        if (bitmap != null) Image(bitmap!!.asImageBitmap(), "收藏配图", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Image(painterResource(R.drawable.ic_mivatec), null, Modifier.size(25.dp))
    }
}
