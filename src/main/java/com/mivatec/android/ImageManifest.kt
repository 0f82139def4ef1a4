/*
 * Parses and validates an image manifest JSON for one expected asset id, failing through require,
 * or through JSONObject getters when keys are missing. parse checks the schema, id and version
 * string first, then the original resource, then each variant. parseResource applies the checks
 * shared by the original and the variant resources.
 */
package com.mivatec.android

import org.json.JSONObject

internal data class ImageManifest(
    val sourceId: String,
    val sourceVersion: String,
    val original: ImageResource,
    val variants: List<ImageVariant>,
    val retryAfter: Int
) {
    companion object {
        fun parse(json: JSONObject, expectedId: String): ImageManifest {
            // Only schema_version 1 is accepted.
            require(json.getInt("schema_version") == 1)
            require(json.getString("source_asset_id") == expectedId)
            val sourceVersion = json.getString("source_version")
            require(sourceVersion.isNotBlank() && sourceVersion.length <= 128)
            val original = parseResource(json.getJSONObject("original"), original = true)
            require(original.assetId == expectedId)
            val array = json.getJSONArray("variants")
            val variants = buildList {
                for (index in 0 until array.length()) {
                    val value = array.getJSONObject(index)
                    val tier = ImageTier.entries.firstOrNull { it.wire == value.getString("variant") }
                        ?: continue
                    val state = value.getString("state")
                    require(state in setOf("missing", "queued", "processing", "ready", "failed", "unsupported", "cancelled"))
                    // The resource is read only in the ready state, so other states give null even
                    // when a resource object is present.
                    val resource = value.takeIf { state == "ready" }?.let { parseResource(it.getJSONObject("resource")) }
                    val originalReference = value.optBoolean("original_reference")
                    // A ready resource with the expected id must equal the original and be flagged
                    // original_reference. Static files may be at most 262,144 bytes and animated
                    // ones 524,288 bytes, and images at most 4,000,000 pixels, so 2000×2000 passes
                    // and 2001×2000 fails. The Long multiply avoids Int overflow.
                    if (resource != null && resource.assetId == expectedId) {
                        require(originalReference && resource == original)
                        require(resource.bytes <= (if (resource.animated) 512L else 256L) * 1_024L)
                        require(resource.width.toLong() * resource.height <= 4_000_000L)
                        require(!resource.animated || value.optBoolean("animation_budget_verified"))
                    } else require(!originalReference)
                    val recipe = value.getString("recipe_version")
                    require(recipe.isNotBlank() && recipe.length <= 128)
                    add(ImageVariant(tier, state, recipe, resource, originalReference))
                }
            }
            // Duplicate tiers are rejected, checked after unknown names are skipped.
            require(variants.map { it.tier }.distinct().size == variants.size)
            // A missing retry_after becomes 2, and clamping turns 0 into 1 and 30 into 10.
            val retry = json.optInt("retry_after", 2).coerceIn(1, 10)
            return ImageManifest(expectedId, sourceVersion, original, variants, retry)
        }

        private fun parseResource(value: JSONObject, original: Boolean = false): ImageResource {
            val assetId = value.getString("asset_id")
            // 36 characters of lowercase hex and hyphens; hyphen positions are not checked.
            require(assetId.matches(Regex("[a-f0-9-]{36}")))
            val mime = value.getString("mime")
            // The original may be any image/ subtype up to 60 characters, while variants are
            // limited to four formats.
            require(if (original) mime.matches(Regex("image/[a-z0-9.+-]{1,60}")) else
                mime in setOf("image/jpeg", "image/png", "image/webp", "image/gif"))
            val bytes = value.getLong("bytes")
            require(bytes > 0)
            val width = value.getInt("width")
            require(width > 0)
            val height = value.getInt("height")
            require(height > 0)
            val sha256 = value.getString("sha256")
            require(sha256.matches(Regex("[a-f0-9]{64}")))
            val animated = value.optBoolean("animated")
            return ImageResource(
                assetId, mime, bytes, width, height, sha256, animated
            )
        }
    }
}
