package com.mivatec.android

data class AssetTransfer(
    val bytes: Long = 0,
    val total: Long = -1
) {
    /**
     * This is null unless total > 0, and 150 of 100 bytes clamps to 1.0.
     */
    val fraction: Float? get() = total.takeIf { it > 0 }?.let { (bytes.toDouble() / it).coerceIn(0.0, 1.0).toFloat() }
    val label: String get() = if (total > 0) "${(fraction!! * 100).toInt()}% · ${bytes.sizeLabel()} / ${total.sizeLabel()}" else "已下载 ${bytes.sizeLabel()}"
}
