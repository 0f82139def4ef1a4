/*
 * One tier's variant state, with a recipe and a resource that may be null.
 */
package com.mivatec.android

data class ImageVariant(
    val tier: ImageTier,
    val state: String,
    val recipe: String,
    val resource: ImageResource?,
    val originalReference: Boolean = false,
)
