/*
 * Immutable pairing of a File with an ImageResource, compared by both values.
 */
package com.mivatec.android

import java.io.File

data class PresentedImage(val file: File, val resource: ImageResource)
