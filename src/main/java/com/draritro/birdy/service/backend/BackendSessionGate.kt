/*
 * Lets the app open always during UI testing, and otherwise only when the user is logged in and
 * holds a usable session token.
 */
package com.draritro.birdy.service.backend

object BackendSessionGate {
    fun canEnterApp(isLoggedIn: Boolean, sessionToken: String?, isUiTesting: Boolean): Boolean {
        if (isUiTesting) return true
        return isLoggedIn && BackendSessionStore.isUsableSessionToken(sessionToken)
    }
}
