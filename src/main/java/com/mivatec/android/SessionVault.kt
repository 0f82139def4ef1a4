package com.mivatec.android

import android.content.Context

/**
 * Holds the session cookie under "cookie" and the CSRF token under "csrf" in the app's private
 * preferences, so a session outlives the process. commit() writes before returning, so the next
 * request already sees the new values.
 */
class SessionVault(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("account_session", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(cookie: String, csrf: String) {
        preferences.edit().putString("cookie", cookie).putString("csrf", csrf).commit()
    }

    fun clear() {
        preferences.edit().clear().commit()
    }
}
