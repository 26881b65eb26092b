/*
 * Immutable state for the observation record editor, covering load status, species search and
 * selection, note, time, location, attached media, and identifying, saving and error flags.
 */
package com.draritro.birdy.ui.editor

import com.draritro.birdy.service.ChecklistSpecies
import com.draritro.birdy.ui.common.PageLoadState

/**
 * Defaults are evaluated per construction, so observedAt takes the current epoch milliseconds
 * whenever it is omitted.
 */
data class ObservationRecordEditorState(
    val loadState: PageLoadState = PageLoadState.LOADING,
    val query: String = "",
    val note: String = "",
    val observedAt: Long = System.currentTimeMillis(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationName: String? = null,
    val selectedSpecies: ChecklistSpecies? = null,
    val media: List<EditorMedia> = emptyList(),
    val suggestions: List<ChecklistSpecies> = emptyList(),
    val isIdentifying: Boolean = false,
    val error: String? = null,
    val isSaving: Boolean = false,
)
