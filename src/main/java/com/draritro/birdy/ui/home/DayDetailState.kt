/*
 * Holds what one day's detail screen shows; it starts in the loading state with empty lists, zero
 * drafts and no location until it is filled in.
 */
package com.draritro.birdy.ui.home

import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.SpeciesGroup
import com.draritro.birdy.ui.common.PageLoadState

data class DayDetailState(
    val loadState: PageLoadState = PageLoadState.LOADING,
    val birds: List<BirdWithPhotos> = emptyList(),
    val speciesGroups: List<SpeciesGroup> = emptyList(),
    val timelineEntries: List<DayTimelineEntry> = emptyList(),
    val draftCount: Int = 0,
    val dayLocationName: String? = null,
    val hasDayLocation: Boolean = false
)
