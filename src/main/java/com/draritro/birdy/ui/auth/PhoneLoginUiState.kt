/*
 * Holds one snapshot of the phone login screen; the defaults describe an empty phone form with no
 * challenge, error or loading.
 */
package com.draritro.birdy.ui.auth

data class PhoneLoginUiState(
    val step: LoginStep = LoginStep.PHONE_ENTRY,
    val phone: String = "",
    val code: String = "",
    val challengeId: String? = null,
    val normalizedPhone: String? = null,
    val resendAfterSeconds: Int = 0,
    val consentAccepted: Boolean = false,
    val isLoading: Boolean = false,
    val errorCode: String? = null,
)
