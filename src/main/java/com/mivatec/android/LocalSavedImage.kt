/*
 * Pairs a saved image file with a flag marking it animated.
 */
package com.mivatec.android

import java.io.File

internal data class LocalSavedImage(val file: File, val animated: Boolean)
