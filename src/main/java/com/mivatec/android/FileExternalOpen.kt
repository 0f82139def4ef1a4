package com.mivatec.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hands a copy of the private file to another app through a read-only content URI. The copy lives
 * in cacheDir/mivatec-external, which clearCachedAssets empties. Returns the message to show, or
 * null once the other app was started.
 */
internal suspend fun openPrivateFileExternally(context: Context, file: File, fileName: String, format: String): String? {
    val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    val uri = try {
        val copy = withContext(Dispatchers.IO) {
            // Only letters, digits, dots, dashes and underscores stay, so the name cannot leave
            // the folder.
            val safeName = fileName.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").trim('.').take(120).ifBlank { "file" }
            val folder = File(context.cacheDir, "mivatec-external").apply { mkdirs() }
            file.copyTo(File(folder, safeName), overwrite = true)
        }
        FileProvider.getUriForFile(context, context.packageName + ".files", copy)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        return "文件暂时无法交给其他应用，请稍后再试。"
    }
    val mime = localFileMimes[format] ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return try {
        context.startActivity(intent)
        null
    } catch (_: ActivityNotFoundException) {
        "没有可打开此文件的应用"
    }
}
