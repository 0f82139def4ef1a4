/*
 * Stores the user's up, down or cleared rating for one reader version and returns the rating the
 * server echoes back.
 */
package com.mivatec.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 设置当前用户对阅读版本的评价，返回服务端记录的评价。 */
@Throws(ApiException::class)
suspend fun MivatecApi.rateReaderBody(
    id: String,
    rating: String,
    version: String,
): String? = withContext(Dispatchers.IO) {
    require(rating in setOf("up", "down", "clear"))
    val response = json(
        "/api/v1/items/${enc(id)}/reader-feedback", "PUT",
        JSONObject().put("reader_version", version).put("rating", rating),
    )
    val returned = response.optString("rating")
    // A missing key gives an empty string, and a JSON null gives the text "null"; both become a
    // null result.
    returned.takeIf { it.isNotBlank() && it != "null" }
}
