/*
 * Draws one equally weighted toggle button per species visibility mode, marks the current mode as
 * selected, and reports taps through the callback.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.SpeciesVisibilityControls(
    filters: GuideFilterState,
    onSpeciesVisibilityChange: (GuideSpeciesVisibility) -> Unit,
) {
    // Buttons follow enum declaration order. Each test tag is built from the lowercased constant
    // name, so renaming a constant changes its tag.
    GuideSpeciesVisibility.entries.forEach { mode ->
        ControlButton(
            label = stringResource(mode.labelRes),
            selected = filters.speciesVisibility == mode,
            onClick = { onSpeciesVisibilityChange(mode) },
            modifier = Modifier.weight(1f).testTag("guide-visibility-option-${mode.name.lowercase()}"),
        )
    }
}
