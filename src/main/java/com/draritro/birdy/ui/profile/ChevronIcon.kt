/*
 * Draws the small grey right-pointing arrow shown at the trailing end of profile rows.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.theme.BirdyColors

/** Trailing arrow that marks a profile row as tappable. */
@Composable
internal fun ChevronIcon() {
    // The arrow is decorative, so it has no content description, and the auto-mirrored icon points
    // the other way in right-to-left layouts.
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = BirdyColors.secondaryText,
    )
}
