package com.mivatec.android

import kotlin.math.max
import kotlin.math.min

/** Picks the tier to request for a view of the given size; very elongated images are judged by their short side. */
fun imageTier(widthPx: Int, heightPx: Int, sourceWidth: Int, sourceHeight: Int): ImageTier {
    // Non-positive source sizes would break the aspect ratio below, so default to PREVIEW.
    if (sourceWidth <= 0 || sourceHeight <= 0) return ImageTier.PREVIEW
    // A side ratio of 3 or more counts as extreme; 1000x3000 gives exactly 3.
    val extreme = max(sourceWidth, sourceHeight).toFloat() /
        min(sourceWidth, sourceHeight) >= 3f
    if (extreme) {
        // Tall images are judged by view width, wide ones by view height.
        val demand = if (sourceHeight > sourceWidth) widthPx else heightPx
        return if (demand > 1080) ImageTier.HD else ImageTier.PREVIEW
    }
    // The scale is capped at 1. A 4000x3000 source in an 800x800 view scales by 0.2 to 800px,
    // which gives PREVIEW.
    val scale = minOf(widthPx.toFloat() / sourceWidth, heightPx.toFloat() / sourceHeight, 1f)
    return if (max(sourceWidth, sourceHeight) * scale > 1600f) ImageTier.HD else ImageTier.PREVIEW
}

/** Maps a variant state to the message shown to the user. */
fun imageVariantMessage(state: String): String = when (state) {
    "missing", "queued", "processing" -> "正在准备清晰图片"
    "unavailable" -> "清晰预览暂不可用，可重试或查看原图"
    "forbidden" -> "图片访问已失效，请重新登录或刷新收藏"
    "unsupported" -> "此格式暂不支持清晰预览，可查看原图"
    "timeout" -> "图片准备较慢，可稍后重试或查看原图"
    "cancelled" -> "图片已变更或暂不可用，请重新打开"
    else -> "图片加载失败，可重试或查看原图"
}
