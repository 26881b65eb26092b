/*
 * Result of requesting a phone code: challenge id, normalized number, resend delay.
 */
package com.draritro.birdy.service.auth

data class PhoneAuthChallenge(
    val challengeId: String,
    val normalizedPhone: String,
    val resendAfterSeconds: Int,
)
