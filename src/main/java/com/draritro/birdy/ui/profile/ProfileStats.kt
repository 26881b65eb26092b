/*
 * Holds profile species counts and observed canonical Latin names, starting in LOADING with zero
 * counts and no names.
 */
package com.draritro.birdy.ui.profile

import com.draritro.birdy.ui.common.PageLoadState

data class ProfileStats(
    val loadState: PageLoadState = PageLoadState.LOADING,
    val totalSpecies: Int = 0,
    val thisYearSpecies: Int = 0,
    val thisMonthSpecies: Int = 0,
    val observedCanonicalLatinNames: Set<String> = emptySet(),
)
