/*
 * Holds the guide wall's search text, category set, density, sort and visibility choices,
 * defaulting to empty text, no categories, STANDARD, ADDED and RECORDED_AND_RECOMMENDED.
 */
package com.draritro.birdy.ui.guide

data class GuideFilterState(
    val searchText: String = "",
    val categories: Set<GuideTaxonomyCategory> = emptySet(),
    val density: GuideWallDensity = GuideWallDensity.STANDARD,
    val sortMode: GuideWallSortMode = GuideWallSortMode.ADDED,
    val speciesVisibility: GuideSpeciesVisibility = GuideSpeciesVisibility.RECORDED_AND_RECOMMENDED,
)
