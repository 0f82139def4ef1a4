/*
 * Fetches one URL within the given remaining milliseconds, returning status and Location.
 */
package com.mivatec.android

import java.io.IOException

fun interface ShareRedirectTransport {
    @Throws(IOException::class)
    fun fetch(url: String, remainingMillis: Long): ShareRedirect
}
