/*
 * Carries one HTTP response's status code and optional Location value.
 */
package com.mivatec.android

data class ShareRedirect(val status: Int, val location: String?)
