/*
 * Pairs a cached file with its MIME type string.
 */
package com.mivatec.android

import java.io.File

data class CachedAsset(val file: File, val mime: String)
