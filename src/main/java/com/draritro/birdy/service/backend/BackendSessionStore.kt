/*
 * Persists the backend session in a private SharedPreferences file: session token, logged-in flag,
 * user id and billing account token. Each setter writes asynchronously through apply, and null or
 * empty values remove the key instead of storing it. The companion's token check is shared by the
 * token getter and BackendSessionGate.
 */
package com.draritro.birdy.service.backend

import android.content.Context
import android.content.SharedPreferences

class BackendSessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Reading filters through isUsableSessionToken, so a stored mock or unprefixed token reads as
     * null even though it stays in storage.
     */
    var sessionToken: String?
        get() = prefs.getString(TOKEN_KEY, null).takeIf { isUsableSessionToken(it) }
        set(value) {
            prefs.edit().apply {
                // Only null or empty removes the key, so a blank string such as " " is stored;
                // userId and billingAccountToken drop blanks too.
                if (value.isNullOrEmpty()) remove(TOKEN_KEY) else putString(TOKEN_KEY, value)
            }.apply()
        }

    var isLoggedIn: Boolean
        get() = prefs.getBoolean(LOGGED_IN_KEY, false)
        set(value) {
            prefs.edit().putBoolean(LOGGED_IN_KEY, value).apply()
        }

    var userId: String?
        get() = prefs.getString(USER_ID_KEY, null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(USER_ID_KEY) else putString(USER_ID_KEY, value)
            }.apply()
        }

    var billingAccountToken: String?
        get() = prefs.getString(BILLING_ACCOUNT_TOKEN_KEY, null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(BILLING_ACCOUNT_TOKEN_KEY) else putString(BILLING_ACCOUNT_TOKEN_KEY, value)
            }.apply()
        }

    /**
     * Resets all four values, and each assignment commits its own edit.
     */
    fun clear() {
        sessionToken = null
        isLoggedIn = false
        userId = null
        billingAccountToken = null
    }

    companion object {
        const val PREFS_NAME = "backend_session"
        const val TOKEN_KEY = "backendSessionToken"
        const val LOGGED_IN_KEY = "isLoggedIn"
        const val USER_ID_KEY = "backendUserId"
        const val BILLING_ACCOUNT_TOKEN_KEY = "billingAccountToken"
        const val TOKEN_PREFIX = "birdy_"
        const val MOCK_PHONE_TOKEN_PREFIX = "birdy_mock_phone_"

        /**
         * Example: "birdy_abc" passes, while "abc" and "birdy_mock_phone_1" fail. The mock prefix
         * itself starts with birdy_, so it has to be excluded explicitly.
         */
        fun isUsableSessionToken(value: String?): Boolean =
            !value.isNullOrEmpty() && value.startsWith(TOKEN_PREFIX) && !value.startsWith(MOCK_PHONE_TOKEN_PREFIX)
    }
}
