/*
 * Holds at most one pending media-import selection in memory and publishes it through a StateFlow.
 * save and saveActiveBatch each replace the current value with a new random session id and clamp
 * their counts to the number of URIs. updateActiveBatch, and clear when given an id, act only if
 * that id matches the current session, so an older session cannot change a newer one. Construction
 * also removes any selection stored in shared preferences.
 */
package com.draritro.birdy.service.photo

import android.content.Context
import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PendingImportSelectionStore(context: Context) {

    private val _selection = MutableStateFlow<PendingImportSelection?>(null)
    val selection: StateFlow<PendingImportSelection?> = _selection.asStateFlow()

    fun save(uris: List<Uri>, videoCount: Int): PendingImportSelection {
        val selection = PendingImportSelection(
            sessionId = UUID.randomUUID().toString(),
            uriStrings = uris.map(Uri::toString),
            videoCount = videoCount.coerceIn(0, uris.size),
            createdAt = System.currentTimeMillis(),
        )
        persist(selection)
        return selection
    }

    fun saveActiveBatch(uris: List<Uri>, completedCount: Int = 0): PendingImportSelection {
        val selection = PendingImportSelection(
            sessionId = UUID.randomUUID().toString(),
            uriStrings = uris.map(Uri::toString),
            createdAt = System.currentTimeMillis(),
            completedCount = completedCount.coerceIn(0, uris.size),
        )
        persist(selection)
        return selection
    }

    fun updateActiveBatch(sessionId: String, completedCount: Int) {
        val current = _selection.value ?: return
        // Returns without change if the selection was replaced or is not an active batch.
        if (current.sessionId != sessionId || !current.isActiveBatch) return
        persist(current.copy(completedCount = completedCount.coerceIn(0, current.itemCount)))
    }

    private fun persist(value: PendingImportSelection?) {
        _selection.value = value
    }

    fun clear(sessionId: String? = null) {
        val current = _selection.value
        // A null id clears whatever is held; a mismatched id leaves the value alone.
        if (sessionId != null && current?.sessionId != sessionId) return
        _selection.value = null
    }

    private companion object {
        const val PREFS_NAME = "pending_media_import"
        const val KEY_SELECTION = "selection"
    }

    init {
        // Selections are kept in memory only; drop any copy stored in preferences.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SELECTION)
            .apply()
    }
}
