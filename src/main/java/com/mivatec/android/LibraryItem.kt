/*
 * Builds an immutable library entry from a JSON object: from() reads each key with the opt
 * getters, so a missing key yields an empty string, 0, false or an empty list, while a missing id
 * makes getString throw. The raw original object is kept whole and url is read from it.
 */
package com.mivatec.android

import org.json.JSONArray
import org.json.JSONObject

data class LibraryItem(
    val id: String,
    val title: String,
    val kind: String,
    val note: String,
    val readState: String,
    val revision: Int,
    val time: Long,
    val original: JSONObject,
    val thumbnailId: String?,
    val avatarAssetId: String?,
    val assetIds: List<String>,
    val saveState: String,
    val lifecycle: String,
    val filePreviewAvailable: Boolean,
) {
    /**
     * Read from original on every access; gives an empty string when the key is absent.
     */
    val url: String get() = original.optString("url")
    /**
     * The cover shown for the item is its thumbnail asset.
     */
    val coverAssetId: String? get() = thumbnailId
    companion object {
        fun from(json: JSONObject): LibraryItem {
            // An absent asset_ids array becomes an empty one, so assetIds is then an empty list.
            val assets = json.optJSONArray("asset_ids") ?: JSONArray()
            // Unlike the other strings, lifecycle falls back to active rather than to an empty
            // string.
            return LibraryItem(
                id = json.getString("id"),
                title = json.optString("title"),
                kind = json.optString("kind"),
                note = json.optString("note"),
                readState = json.optString("read_state"),
                revision = json.optInt("revision"),
                time = json.optLong("source_time"),
                original = json.optJSONObject("original") ?: JSONObject(),
                // A JSON null can come back from optString as the text "null"
                thumbnailId = json.optString("thumbnail_asset_id").takeIf { it.isNotBlank() && it != "null" },
                avatarAssetId = json.optString("avatar_asset_id").takeIf { it.isNotBlank() && it != "null" },
                assetIds = (0 until assets.length()).map { assets.getString(it) },
                saveState = json.optString("save_state"),
                lifecycle = json.optString("lifecycle", "active"),
                filePreviewAvailable = json.optBoolean("file_preview_available"),
            )
        }
    }
}
