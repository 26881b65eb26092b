/*
 * Drives phone login as a small state machine over one state flow that the UI only reads. The
 * input setters change single fields. requestCode asks the gateway for a challenge and moves to
 * CODE_ENTRY. verifyCode then trades the challenge and code for a session, saves it to the session
 * store and moves to LOGGED_IN. verifyCode does nothing until requestCode has stored a
 * challengeId, and signOut clears the store and resets the state.
 */
package com.draritro.birdy.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.auth.BackendPhoneAuthGateway
import com.draritro.birdy.service.auth.PhoneAuthException
import com.draritro.birdy.service.auth.PhoneAuthGateway
import com.draritro.birdy.service.backend.BackendSessionStore

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PhoneLoginViewModel(
    private val sessionStore: BackendSessionStore,
    private val phoneAuthGateway: PhoneAuthGateway,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PhoneLoginUiState())
    val uiState: StateFlow<PhoneLoginUiState> = _uiState.asStateFlow()

    fun updatePhone(value: String) {
        _uiState.update { it.copy(phone = value) }
    }

    /**
     * For example "1-2a3 45" is stored as "1234".
     */
    fun updateCode(value: String) {
        // Keep only digits, at most four of them
        _uiState.update { it.copy(code = value.filter(Char::isDigit).take(4)) }
    }

    fun updateConsentAccepted(value: Boolean) {
        _uiState.update { it.copy(consentAccepted = value) }
    }

    fun requestCode() {
        val current = _uiState.value
        // Consent is checked before any network call; a refusal only sets the error code and
        // leaves isLoading unchanged.
        if (!current.consentAccepted) {
            _uiState.update { it.copy(errorCode = "consent_required") }
            return
        }
        // The phone is captured before launching, so edits made while the request runs are not
        // sent.
        val phone = current.phone
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorCode = null) }

            try {
                val challenge = phoneAuthGateway.requestCode(phone)

                // Success replaces the whole state, which drops the old code, error and loading
                // flag; consentAccepted stays true because it was checked above.
                _uiState.value = PhoneLoginUiState(
                    step = LoginStep.CODE_ENTRY,
                    phone = phone,
                    challengeId = challenge.challengeId,
                    normalizedPhone = challenge.normalizedPhone,
                    resendAfterSeconds = challenge.resendAfterSeconds,
                    consentAccepted = true,
                )
            } catch (error: PhoneAuthException) {
                // Only PhoneAuthException is caught here; the step and the entered fields are left
                // as they were.
                _uiState.update { it.copy(isLoading = false, errorCode = error.code) }
            }
        }
    }

    fun verifyCode() {
        val current = _uiState.value
        // If requestCode has not yet stored a challenge, the call returns silently.
        val challengeId = current.challengeId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorCode = null) }

            try {
                // Uses the code captured when verifyCode was called, not any later edit.
                val session = phoneAuthGateway.verifyCode(challengeId, current.code)
                // Token and user id are written before isLoggedIn is set to true.
                sessionStore.sessionToken = session.sessionToken
                sessionStore.userId = session.userId
                sessionStore.isLoggedIn = true

                _uiState.update {
                    it.copy(
                        step = LoginStep.LOGGED_IN,
                        normalizedPhone = session.phone,
                        isLoading = false,
                    )
                }
            } catch (error: PhoneAuthException) {

                // The challengeId is kept, so the user can correct the code and verify again.
                _uiState.update { it.copy(step = LoginStep.CODE_ENTRY, isLoading = false, errorCode = error.code) }
            }
        }
    }

    fun signOut() {
        sessionStore.clear()
        // Back to PHONE_ENTRY with every field reset, consent included.
        _uiState.value = PhoneLoginUiState()
    }

    /**
     * The session store defaults to the app singleton's store and the gateway to a new backend
     * gateway; a caller can pass either one in.
     */
    class Factory(
        private val sessionStore: BackendSessionStore = BirdyApp.instance.backendSessionStore,
        private val phoneAuthGateway: PhoneAuthGateway = BackendPhoneAuthGateway(),
    ) : ViewModelProvider.Factory {
        /**
         * Whatever modelClass is asked for, a PhoneLoginViewModel is returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PhoneLoginViewModel(sessionStore, phoneAuthGateway) as T
        }
    }
}
