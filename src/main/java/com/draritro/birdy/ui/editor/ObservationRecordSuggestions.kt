package com.draritro.birdy.ui.editor

import androidx.compose.runtime.MutableState

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.ChecklistSpecies

/**
 * The query is read once, when the call is made, so later edits need a new call. At most eight
 * matches are returned.
 */
suspend fun observationRecordSuggestions(speciesQuery: MutableState<String>): List<ChecklistSpecies> = BirdyApp.instance.birdChecklist.search(speciesQuery.value).take(8)
