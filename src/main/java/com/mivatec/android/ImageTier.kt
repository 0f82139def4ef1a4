/*
 * Three image quality tiers, each paired with a fixed wire string.
 */
package com.mivatec.android

enum class ImageTier(val wire: String) {
    THUMB("thumb-v1"),
    PREVIEW("preview-v1"),
    HD("preview-hd-v1"),
}
