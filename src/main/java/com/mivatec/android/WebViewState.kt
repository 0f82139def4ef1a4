/*
 * Holds one immutable snapshot parsed from a JSON object by from, which reads snake_case keys.
 */
package com.mivatec.android

import org.json.JSONObject

data class WebViewState(
    val originalUrl: String,
    val state: String,
    val reader: JSONObject?,
    val canRetry: Boolean,
    val error: String?,
    val readerVersion: String?,
    val readerFeedback: String?,
    val canUpgrade: Boolean,
    val clientCapture: ClientCaptureState,
) {
    companion object {
        /**
         * A missing key gives a blank string for originalUrl and state and false for the flags.
         * error, readerVersion and readerFeedback become null when they are blank or the literal
         * null. reader may be null, and a missing client_capture object is passed to
         * ClientCaptureState.from as null.
         */
        fun from(json: JSONObject): WebViewState = WebViewState(
            originalUrl = json.optString("original_url"),
            state = json.optString("state"),
            reader = json.optJSONObject("reader"),
            canRetry = json.optBoolean("can_retry"),
            // "null" is the literal string org.json's optString produces for a JSON null value.
            error = json.optString("error_message").takeIf { it.isNotBlank() && it != "null" },
            readerVersion = json.optString("reader_version")
                .takeIf { it.isNotBlank() && it != "null" },
            readerFeedback = json.optString("reader_feedback")
                .takeIf { it.isNotBlank() && it != "null" },
            canUpgrade = json.optBoolean("can_upgrade"),
            clientCapture = ClientCaptureState.from(json.optJSONObject("client_capture")),
        )
    }
}
