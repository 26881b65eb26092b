/*
 * Draws a wall category header, taking the density from the shared filter state on each
 * recomposition.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.GuideWallSectionHeader(
    section: GuideCategorySection,
    filters: State<GuideFilterState>,
) {
    GuideWallHeader(section, filters.value.density)
}
