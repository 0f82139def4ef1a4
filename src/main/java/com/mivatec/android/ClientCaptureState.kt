/*
 * Holds an item's client capture status and input hash; from maps a null object to status
 * "unavailable" with serverSupported false.
 */
package com.mivatec.android

import org.json.JSONObject

data class ClientCaptureState(
    val status: String,
    val inputSha256: String?,
    val serverSupported: Boolean = true,
) {
    companion object {
        fun from(json: JSONObject?): ClientCaptureState = ClientCaptureState(
            status = json?.optString("status") ?: "unavailable",
            inputSha256 = json?.optString("input_sha256")?.takeIf { it.isNotBlank() && it != "null" },
            serverSupported = json != null,
        )
    }
}
