/*
 * Groups a capture target's callbacks as plain function values; wrongSource defaults to doing
 * nothing.
 */
package com.mivatec.android

class SourceCaptureTarget(
    val valid: () -> Boolean,
    val originalPreferred: () -> Boolean,
    val observeForm: (String) -> Unit,
    val begin: () -> Boolean,
    val abandon: () -> Unit,
    val submit: (String, String, List<RenderedArticleImage>, String) -> Unit,
    val wrongSource: () -> Unit = {},
)
