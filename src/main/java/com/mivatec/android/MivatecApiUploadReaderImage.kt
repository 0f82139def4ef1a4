/*
 * Uploads a reader image and its source URLs in one binary POST and reports whether the server
 * says it is ready. The URL checks and the size check run before the connection opens, and the
 * connection is always disconnected afterwards.
 */
package com.mivatec.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 上传阅读模式使用的图片及其来源信息，返回服务端是否已就绪。 */
@Throws(ApiException::class)
suspend fun MivatecApi.uploadReaderImageBody(
    id: String,
    pageUrl: String,
    imageUrl: String,
    readerImageUrl: String,
    bytes: ByteArray,
): Boolean = withContext(Dispatchers.IO) {
    require(isToutiaoArticle(pageUrl) && isToutiaoImageUrl(imageUrl) && isToutiaoImageUrl(readerImageUrl))
    // The image must hold 1 to 20,971,520 bytes.
    require(bytes.isNotEmpty() && bytes.size <= 20 * 1024 * 1024)
    val metadata = JSONObject()
        .put("page_url", pageUrl)
        .put("image_url", imageUrl)
        .put("reader_image_url", readerImageUrl)
        .toString().toByteArray()
    val conn = connection(
        "/api/v1/mobile/items/${enc(id)}/reader-image", "POST",
        "application/octet-stream",
    )
    try {
        conn.doOutput = true
        // The declared length must equal the bytes written: a 100-byte metadata block and a
        // 1,000-byte image give 4 + 100 + 1,000 = 1,104.
        conn.setFixedLengthStreamingMode(4 + metadata.size + bytes.size)
        // 请求体：4 字节大端元数据长度 + 元数据 JSON + 图片字节
        conn.outputStream.use { out ->
            out.write(
                byteArrayOf(
                    (metadata.size ushr 24).toByte(), (metadata.size ushr 16).toByte(),
                    (metadata.size ushr 8).toByte(), metadata.size.toByte(),
                ),
            )
            out.write(metadata)
            out.write(bytes)
        }
        // Only a state of exactly "ready" yields true; a missing or any other state yields false.
        JSONObject(String(read(conn))).optString("state") == "ready"
    } finally {
        conn.disconnect()
    }
}
