/*
 * Searches the checklist inside coroutineScope with searchText's value, read once when the call
 * starts, and returns the matching species.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.runtime.MutableState
import com.draritro.birdy.service.BirdChecklist
import com.draritro.birdy.service.ChecklistSpecies
import kotlinx.coroutines.coroutineScope

private suspend fun SpeciesSearchCoroutine(
    checklist: BirdChecklist,
    searchText: MutableState<String>
): List<ChecklistSpecies> = coroutineScope { checklist.search(searchText.value) }
