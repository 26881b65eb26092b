/*
 * Draws one equally weighted toggle button per wall sort mode, in enum order, and highlights the
 * mode in the given filters.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.WallSortModeControls(
    filters: GuideFilterState,
    onSortChange: (GuideWallSortMode) -> Unit,
) {
    // A tap only reports the chosen mode, so the caller must update the filters before the
    // selection moves.
    GuideWallSortMode.entries.forEach { mode ->
        ControlButton(
            label = stringResource(mode.labelRes),
            selected = filters.sortMode == mode,
            onClick = { onSortChange(mode) },
            modifier = Modifier.weight(1f),
        )
    }
}
