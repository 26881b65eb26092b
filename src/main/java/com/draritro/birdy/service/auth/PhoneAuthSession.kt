/*
 * The session returned after a phone code is verified, with its token and user id.
 */
package com.draritro.birdy.service.auth

data class PhoneAuthSession(
    val phone: String,
    val identityProvider: String,
    val sessionToken: String,
    val userId: String,
)
