/*
 * Reports download progress as a fraction and text label, and copies an asset stream under a size
 * cap, with cancellation checks and throttled progress callbacks.
 */
package com.mivatec.android

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

data class AssetTransfer(
    val bytes: Long = 0,
    val total: Long = -1
) {
    /**
     * Null when total is unknown or zero; for example, 512 of 1024 bytes gives 0.5, clamped to 1.0
     * if bytes overshoot.
     */
    val fraction: Float? get() = total.takeIf { it > 0 }?.let { (bytes.toDouble() / it).coerceIn(0.0, 1.0).toFloat() }
    val label: String get() = if (total > 0) "${(fraction!! * 100).toInt()}% · ${bytes.sizeLabel()} / ${total.sizeLabel()}" else "已下载 ${bytes.sizeLabel()}"
}

/**
 * For example, 1_572_864 gives "1.5 MB", 2_048 gives "2 KB", and negative values show as "0 B".
 */
internal fun Long.sizeLabel(): String = when {
    this >= 1_048_576 -> String.format(Locale.ROOT, "%.1f MB", this / 1_048_576.0)
    this >= 1_024 -> String.format(Locale.ROOT, "%.0f KB", this / 1_024.0)
    else -> "${coerceAtLeast(0)} B"
}

// 已知总长度时，写入的字节数必须与之完全一致；每次读取前都会先调用 checkActive。
@Throws(IOException::class)
internal fun copyAssetStream(
    input: InputStream,
    output: OutputStream,
    total: Long,
    maximum: Long,
    checkActive: () -> Unit,
    progress: (Long, Long) -> Unit,
    clock: () -> Long = System::nanoTime
): Long {
    // A declared total above the cap fails before any read, while an unknown total of -1 passes.
    if (total > maximum) throw IOException("文件过大，暂不能在手机内预览")
    var copied = 0L
    var lastReport = clock()
    progress(0, total)
    val buffer = ByteArray(64 * 1024)
    while (true) {
        checkActive()
        val read = input.read(buffer)
        if (read < 0) break
        if (read == 0) continue
        copied += read
        // Checked before writing, so excess bytes never reach the output.
        if (copied > maximum || (total >= 0 && copied > total)) throw IOException("文件下载不完整，请重新尝试")
        output.write(buffer, 0, read)
        val now = clock()
        // Reports at most once per 100 ms on the default nanosecond clock, and never once total is
        // reached, leaving the closing report to the end.
        if (now - lastReport >= 100_000_000 && (total <= 0 || copied < total)) {
            progress(copied, total)
            lastReport = now
        }
    }
    checkActive()
    // An empty stream or a length mismatch fails even after a normal end of stream.
    if (copied == 0L || total >= 0 && copied != total) throw IOException("文件下载不完整，请重新尝试")
    progress(copied, total)
    return copied
}
