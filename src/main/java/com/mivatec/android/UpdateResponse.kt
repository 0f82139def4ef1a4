/*
 * Pairs an integer status with a body string, compared field by field.
 */
package com.mivatec.android

data class UpdateResponse(
    val status: Int,
    val body: String,
)
