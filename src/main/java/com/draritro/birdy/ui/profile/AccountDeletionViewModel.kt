package com.draritro.birdy.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.account.AccountDeletionGateway
import com.draritro.birdy.service.account.AppLocalAccountDataEraser
import com.draritro.birdy.service.account.BackendAccountDeletionGateway
import com.draritro.birdy.service.account.LocalAccountDataEraser
import com.draritro.birdy.service.backend.BackendSessionStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Orchestrates irreversible account deletion without dropping the in-flight operation on rotation.
 *
 * The work is scoped to [viewModelScope], so it survives configuration changes. The backend account is
 * deleted first, then local diary data and media are erased and the session is cleared.
 */
class AccountDeletionViewModel(
    private val gateway: AccountDeletionGateway,
    private val localDataEraser: LocalAccountDataEraser,
    private val sessionStore: BackendSessionStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    private val _state = MutableStateFlow(AccountDeletionState.IDLE)
    val state: StateFlow<AccountDeletionState> = _state.asStateFlow()

    /**
     * Starts deletion unless one is already in progress. Without a session token the state becomes
     * [AccountDeletionState.FAILED]; the work itself runs on [ioDispatcher].
     */
    fun deleteAccount() {
        // Repeated calls while deleting are ignored, so only one backend request runs at a time.
        if (_state.value == AccountDeletionState.DELETING) return
        // Read once here; the launched work uses this captured value even after the store is
        // cleared.
        val sessionToken = sessionStore.sessionToken
        if (sessionToken == null) {
            _state.value = AccountDeletionState.FAILED
            return
        }
        // Set before launching so a second call made before the coroutine starts is already
        // rejected.
        _state.value = AccountDeletionState.DELETING
        viewModelScope.launch(ioDispatcher) {
            try {
                // Local data is erased only after the backend delete returns, so a backend failure
                // leaves local data and the session untouched.
                gateway.deleteAccount(sessionToken)
                localDataEraser.eraseDiaryAndMedia()
                sessionStore.clear()
                _state.value = AccountDeletionState.DELETED
            } catch (cancelled: CancellationException) {
                _state.value = AccountDeletionState.IDLE
                throw cancelled
            } catch (_: Exception) {
                _state.value = AccountDeletionState.FAILED
            }
        }
    }

    /**
     * Clears a transient deletion failure without restarting an account-deletion request.
     *
     * `DELETED` remains terminal because auth state has been cleared. An in-progress deletion is never touched.
     */
    fun dismissFailure() {
        if (_state.value == AccountDeletionState.FAILED) {
            _state.value = AccountDeletionState.IDLE
        }
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AccountDeletionViewModel(
                gateway = BackendAccountDeletionGateway(),
                localDataEraser = AppLocalAccountDataEraser(
                    BirdyApp.instance,
                    BirdyApp.instance.birdRepository,
                    BirdyApp.instance.imageCache,
                ),
                sessionStore = BirdyApp.instance.backendSessionStore,
            ) as T
    }
}
