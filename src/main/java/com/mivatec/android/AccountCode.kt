/*
 * Holds one account code's identity, endpoint, value, expiry time and status.
 */
package com.mivatec.android

data class AccountCode(
    val id: String,
    val endpoint: String,
    val value: String,
    val expiresAt: Long,
    val status: String,
)
