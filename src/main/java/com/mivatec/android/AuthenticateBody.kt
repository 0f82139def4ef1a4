/*
 * Sends the identifier and password as a JSON POST to the register or login endpoint, then hands
 * the open connection to acceptSession.
 */
package com.mivatec.android

import org.json.JSONObject

internal suspend fun MivatecApi.authenticateBody(register: Boolean, identifier: String, password: String): String =
    connection(if (register) "/api/v1/auth/register" else "/api/v1/auth/login", "POST", "application/json; charset=utf-8").run {
        try {
            doOutput = true
            outputStream.use { it.write(JSONObject().put("identifier", identifier).put("password", password).toString().encodeToByteArray()) }
            // The value acceptSession returns is this function's result.
            acceptSession(this)
        } finally {
            disconnect()
        }
    }
