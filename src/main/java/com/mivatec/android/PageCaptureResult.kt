/*
 * Value holder for a state string, a nullable inputSha256 and an unchanged flag.
 */
package com.mivatec.android

data class PageCaptureResult(
    val state: String,
    val inputSha256: String?,
    val unchanged: Boolean,
)
