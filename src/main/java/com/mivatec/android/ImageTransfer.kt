/*
 * Streams an image response into target while hashing it with SHA-256. It checks the MIME type and
 * length and, when expected is given, the exact size and digest. A child coroutine waits for
 * cancellation and then disconnects conn, so a blocked read returns when the scope is cancelled;
 * finally cancels that child so the scope can complete. A changed preview cache generation,
 * checked on each chunk and at the end, ends the transfer with CancellationException.
 */
package com.mivatec.android

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.transferImage(
    api: MivatecApi,
    conn: HttpURLConnection,
    expected: ImageResource?,
    epoch: Long,
    target: File,
    progress: (Long, Long) -> Unit
): File {
    // Started undispatched so the watcher is already suspended in awaitCancellation before the
    // first blocking call on conn.
    val cancellation = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
        awaitCancellationAndDisconnect(conn)
    }
    try {
        if (conn.responseCode != 200) {
            api.read(conn)
            throw ApiException(conn.responseCode, "图片暂不可用")
        }
        val mime = conn.contentType?.substringBefore(';')?.trim().orEmpty()
        require(Regex("image/[a-z0-9.+-]{1,60}").matches(mime))
        expected?.let { require(mime == it.mime) }
        val length = conn.contentLengthLong
        // The cap is the smaller of expected.bytes and 536,870,912; for example, an expected size
        // of 2,000 bytes gives a 2,000-byte cap.
        val maximum = minOf(expected?.bytes ?: Long.MAX_VALUE, 536_870_912L)
        if (length > maximum) throw ApiException(413, "图片过大，暂不能在手机内查看")
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        conn.inputStream.use { input ->
            FileOutputStream(target).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    ensureActive()
                    if (api.previewCache.generation() != epoch) {
                        throw CancellationException("Image session changed")
                    }
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    require(total <= maximum) { "Image transfer exceeds expected size" }
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    progress(total, if (length > 0) length else expected?.bytes ?: -1)
                }
            }
        }
        // Requires a non-empty body and, when a Content-Length was sent, exactly that many bytes.
        require(total > 0 && (length < 0 || total == length))
        expected?.let {
            require(total == it.bytes)
            val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
            require(actual == it.sha256)
        }
        ensureActive()
        if (api.previewCache.generation() != epoch) throw CancellationException("Image session changed")
        return target
    } finally {
        cancellation.cancel()
    }
}
