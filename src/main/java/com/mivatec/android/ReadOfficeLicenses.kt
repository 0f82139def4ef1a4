/*
 * Reads the bundled office reader license text from assets as UTF-8 and returns it whole.
 */
package com.mivatec.android

import android.content.Context

suspend fun readOfficeLicenses(context: Context): String {
    return context.assets.open("office-reader/licenses.txt")
        .bufferedReader(Charsets.UTF_8)
        .use { reader ->
            reader.readText()
        }
}
