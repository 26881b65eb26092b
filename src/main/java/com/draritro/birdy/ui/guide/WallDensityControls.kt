/*
 * Draws one equally weighted toggle button per wall density, in enum order, and highlights the
 * density in the given filters.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.WallDensityControls(
    filters: GuideFilterState,
    onDensityChange: (GuideWallDensity) -> Unit,
) {
    // A tap only reports the density, so the highlight moves once the caller passes back updated
    // filters.
    GuideWallDensity.entries.forEach { density ->
        ControlButton(
            label = stringResource(density.labelRes),
            selected = filters.density == density,
            onClick = { onDensityChange(density) },
            modifier = Modifier.weight(1f),
        )
    }
}
