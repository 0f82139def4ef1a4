/*
 * Fetches the update-check response for the running build and turns it into a ClientUpdate. Each
 * check uses require or a throwing JSON getter, and any exception becomes UNAVAILABLE, so callers
 * never get partly validated data. The transport is a constructor parameter, so responses can be
 * substituted.
 */
package com.mivatec.android

import org.json.JSONObject

class ClientUpdateService(
    private val transport: (String) -> UpdateResponse = { requestUpdate(it) },
) {
    fun check(build: Long): ClientUpdate {
        return try {
            val response = transport(updateCheckUrl(build))
            // Non-200 responses and bodies over 65536 characters are rejected before parsing.
            require(response.status == 200 && response.body.length <= 64 * 1024)
            val root = JSONObject(response.body)
            require(root.optString("platform") == "android" && root.optString("channel") == "preview")
            // The echoed build must equal the one that was asked about.
            require(root.get("current_build").integer() == build)
            val state = root.getString("state")
            if (state == "no_release") {
                // "no_release" must carry a null latest and returns EMPTY without any release
                // checks.
                require(root.isNull("latest"))
                return ClientUpdate(UpdateStatus.EMPTY)
            }
            val latest = ClientRelease(
                build = root.getJSONObject("latest").get("build").integer(),
                version = root.getJSONObject("latest").getString("version"),
                notes = root.getJSONObject("latest").getString("notes"),
                downloadUrl = root.getJSONObject("latest").getString("download_url"),
            )
            require(Regex("[A-Za-z0-9][A-Za-z0-9._+-]{0,63}").matches(latest.version))
            require(latest.notes.isNotBlank() && latest.notes.length <= 4_000)
            require(trustedUpdateDownload(latest.downloadUrl))
            // The hash is only format-checked as 64 lowercase hex characters; ClientRelease does
            // not keep it.
            require(Regex("[0-9a-f]{64}").matches(root.getJSONObject("latest").getString("sha256")))
            // The state must agree with the build comparison: for build 10, update_available
            // passes with latest 12 but fails with latest 10.
            when (state) {
                "update_available" -> { require(latest.build > build); ClientUpdate(UpdateStatus.AVAILABLE, latest) }
                "current_ahead" -> { require(latest.build < build); ClientUpdate(UpdateStatus.AHEAD, latest) }
                "up_to_date" -> { require(latest.build == build); ClientUpdate(UpdateStatus.CURRENT, latest) }
                else -> error("Unknown update state")
            }
        } catch (e: Exception) {
            // Every failure, including malformed JSON, becomes UNAVAILABLE.
            ClientUpdate(UpdateStatus.UNAVAILABLE)
        }
    }

    // Build numbers must be JSON integers in the positive 32-bit range.
    private fun Any.integer(): Long {
        // A double such as 5.0 fails the type check, and 2147483648 fails the range check.
        require(this is Int || this is Long)
        return (this as Number).toLong().also { require(it in 1L..0x7fff_ffffL) }
    }
}
