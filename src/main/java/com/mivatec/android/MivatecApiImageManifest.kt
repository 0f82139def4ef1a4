/*
 * Fetches an asset's image-variant manifest, or with a tier POSTs a JSON body asking for that
 * variant and parses the reply instead. A watcher coroutine disconnects the connection if the
 * caller is cancelled, so a blocked read or write ends.
 */
package com.mivatec.android

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 获取资源的图片变体清单；指定 tier 时请求服务端准备该变体。 */
internal suspend fun MivatecApi.imageManifestBody(
    id: String,
    tier: ImageTier?,
): ImageManifest = withContext(Dispatchers.IO) {
    // The id must be exactly 36 lowercase hex digits or hyphens; otherwise this throws before any
    // connection opens.
    require(Regex("[a-f0-9-]{36}").matches(id))
    val path = "/api/v1/assets/$id/image-variants"
    val conn = connection(
        if (tier == null) path else "$path/prepare",
        if (tier == null) "GET" else "POST",
        if (tier == null) null else "application/json; charset=utf-8",
    )
    conn.readTimeout = 10_000
    coroutineScope {
        // 协程被取消时断开连接，以中断阻塞中的读写
        val watcher = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                conn.disconnect()
            }
        }
        try {
            if (tier != null) {
                conn.doOutput = true
                conn.outputStream.use {
                    it.write(JSONObject().put("variant", tier.wire).toString().toByteArray())
                }
            }
            ImageManifest.parse(JSONObject(String(read(conn))), id)
        } finally {
            // Cancelling the watcher lets coroutineScope return; it would otherwise wait on
            // awaitCancellation forever.
            watcher.cancel()
            conn.disconnect()
        }
    }
}
