/*
 * Life-list screen state: load status, month-grouped entries and counts, defaulting to loading,
 * empty and zero.
 */
package com.draritro.birdy.ui.lifelist

data class LifeListUiState(
    val contentState: LifeListContentState = LifeListContentState.LOADING,
    val monthSections: List<LifeMonthSection> = emptyList(),
    val totalCount: Int = 0,
    val thisYearCount: Int = 0,
    val thisMonthCount: Int = 0,
)
