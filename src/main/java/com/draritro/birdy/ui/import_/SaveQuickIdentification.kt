/*
 * Saves the suggestion and reports the new id only when save returns one.
 */
package com.draritro.birdy.ui.import_

internal suspend fun QuickIdentificationViewModel.saveSuggestion(
    onSaveComplete: (Long) -> Unit,
) {
    val id = save()
    if (id != null) {
        onSaveComplete(id)
    }
}
