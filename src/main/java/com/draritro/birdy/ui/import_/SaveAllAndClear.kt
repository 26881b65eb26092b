/*
 * Saves everything through the view model, and a null session id ends the call there. Otherwise it
 * clears the stored selection only if it is an active batch, then passes the id to the callback.
 */
package com.draritro.birdy.ui.import_

import com.draritro.birdy.service.photo.PendingImportSelectionStore

suspend fun saveAllAndClear(
    viewModel: ImportViewModel,
    pendingStore: PendingImportSelectionStore,
    onSaveComplete: (Long) -> Unit,
) {
    val sessionId = viewModel.saveAll()
    if (sessionId == null) return
    pendingStore.selection.value
        ?.takeIf { it.isActiveBatch }
        ?.sessionId
        ?.let(pendingStore::clear)
    onSaveComplete(sessionId)
}
