package com.mivatec.android

import java.security.MessageDigest
import java.util.Locale

internal val localFileMimes = mapOf(
    "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "pdf" to "application/pdf",
    "doc" to "application/msword",
    "ppt" to "application/vnd.ms-powerpoint",
)

/**
 * The extension decides first, then the mime type. A PDF is rendered only when the server marks
 * the file previewable, as NativeAssetViewer does; otherwise, and for anything unknown, the
 * result is "other" and the extracted text is shown.
 */
internal fun localFileFormat(fileName: String, mime: String, filePreviewAvailable: Boolean): String {
    val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    val type = mime.substringBefore(';').trim().lowercase(Locale.ROOT)
    val format = extension.takeIf { it in localFileMimes } ?: localFileMimes.entries.firstOrNull { it.value == type }?.key
    return when (format) {
        null, "pdf" -> if (filePreviewAvailable) "pdf" else "other"
        else -> format
    }
}

/**
 * Length prefixes keep the field boundaries, as in ReadingModePreferences, so ("ab", "c") and
 * ("a", "bc") give different keys.
 */
internal fun fileProgressKey(account: String, itemId: String, assetId: String): String {
    val material = "${account.length}:$account${itemId.length}:$itemId$assetId".toByteArray()
    return MessageDigest.getInstance("SHA-256").digest(material)
        .joinToString("") { "%02x".format(it) }
}
