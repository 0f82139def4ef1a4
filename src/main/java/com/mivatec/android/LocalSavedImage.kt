package com.mivatec.android

import java.io.File

private data class LocalSavedImage(val file: File, val animated: Boolean)
