/*
 * Stores each account and item's choice between the reader and original views through injected
 * read and write functions. Each key is a SHA-256 hex digest.
 */
package com.mivatec.android

import java.security.MessageDigest

class ReadingModePreferences(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
) {
    private fun key(account: String, item: String): String {
        // The account-length prefix keeps pairs like ("ab","c") and ("a","bc") from producing the
        // same key.
        val material = "${account.length}:$account$item".toByteArray()
        return MessageDigest.getInstance("SHA-256").digest(material)
            .joinToString("") { "%02x".format(it) }
    }

    fun prefersReader(account: String, item: String, sourceOnly: Boolean): Boolean =
        !sourceOnly && account.isNotBlank() && read(key(account, item)) == "reader"

    fun choose(account: String, item: String, reader: Boolean) {
        if (account.isBlank() || item.isBlank()) return
        write(key(account, item), if (reader) "reader" else "original")
    }
}
