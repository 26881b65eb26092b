/*
 * Two-step phone login: requestCode returns a challenge, and verifyCode takes its challengeId plus
 * the user's code and returns a session.
 */
package com.draritro.birdy.service.auth

interface PhoneAuthGateway {
    @Throws(PhoneAuthException::class)
    suspend fun requestCode(phone: String): PhoneAuthChallenge

    @Throws(PhoneAuthException::class)
    suspend fun verifyCode(
        challengeId: String,
        code: String,
    ): PhoneAuthSession
}
