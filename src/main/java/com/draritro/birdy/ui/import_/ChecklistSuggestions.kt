/*
 * Returns at most the first five checklist matches for the query text held in the state.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.runtime.MutableState

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.ChecklistSpecies

internal fun checklistSuggestions(editQuery: MutableState<String>): List<ChecklistSpecies> {
    val query = editQuery.value
    return BirdyApp.instance.birdChecklist.search(query).take(5)
}
