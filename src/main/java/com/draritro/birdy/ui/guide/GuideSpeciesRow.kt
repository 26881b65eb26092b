/*
 * Renders one row of the species wall and marks a species as selected when the hero state holds
 * that species. Taps either go through the view model's selection or open the species destination
 * directly.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.GuideSpeciesRow(
    index: Int,
    rows: List<List<GuideSpeciesItem>>,
    effectiveHeroState: GuideHeroState,
    viewModel: GuideViewModel,
    openHeroDestination: (GuideSpeciesItem) -> Unit,
    filters: State<GuideFilterState>,
    isSearching: MutableState<Boolean>,
) {
    // index must be a valid position in rows, or this throws.
    val row = rows[index]
    GuideWallRow(
        species = row,
        density = filters.value.density,
        selectedSpeciesId = (effectiveHeroState as? GuideHeroState.Species)?.item?.id,
        onSpeciesClick = { species ->
            if (isSearching.value || viewModel.select(species) == GuideWallSelectionResult.OPEN_DETAILS) {
                // While searching, the || skips select, so a tap opens the species directly.
                // Otherwise the species opens only when select returns OPEN_DETAILS.
                openHeroDestination(species)
            }
        },
    )
}
