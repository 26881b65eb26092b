package com.draritro.birdy.service.backend

import com.draritro.birdy.service.identification.CurrentUserSnapshot
import com.draritro.birdy.service.identification.RecognitionUsage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the latest current-user snapshot. `refresh()` replaces it when a
 * fetch succeeds and keeps the old value on failure; `updateUsage()` swaps
 * in new recognition usage on the existing snapshot.
 */
class EntitlementStore(private val service: BackendCurrentUserService) {
    /**
     * Stays null until the first successful refresh.
     */
    private val _snapshot = MutableStateFlow<CurrentUserSnapshot?>(null)
    val snapshot: StateFlow<CurrentUserSnapshot?> = _snapshot.asStateFlow()

    suspend fun refresh() {
        runCatching { service.fetch() }.onSuccess { _snapshot.value = it }
    }

    fun updateUsage(usage: RecognitionUsage) {
        // If no snapshot exists yet, the usage is dropped rather than stored.
        _snapshot.value = _snapshot.value?.copy(usage = usage)
    }
}
