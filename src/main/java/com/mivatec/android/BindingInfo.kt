/*
 * Immutable record of a binding's id, name, status, sync and consent strings, with three Long
 * fields.
 */
package com.mivatec.android

data class BindingInfo(
    val id: String,
    val name: String,
    val status: String,
    val sync: String,
    val consent: String,
    val checkedAt: Long,
    val consentAt: Long,
    val receivedAt: Long
)
