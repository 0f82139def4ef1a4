/*
 * Exception carrying a numeric status, a message and an optional code, empty by default.
 */
package com.mivatec.android

class ApiException(
    val status: Int,
    message: String,
    val code: String = "",
) : Exception(message)
