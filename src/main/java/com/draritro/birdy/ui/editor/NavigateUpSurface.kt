/*
 * Wraps NavigateUpIconButton in a raised circular card of the same size, color and elevation as
 * DeleteActionSlot, but padded at the start instead of the end.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.theme.BirdyColors

@Composable
internal fun NavigateUpSurface(
    onNavigateUp: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .padding(start = 8.dp)
            .size(46.dp),
        shape = CircleShape,
        color = BirdyColors.cardBackground,
        shadowElevation = 8.dp,
    ) {
        // The callback passes through unchanged, so all navigation behavior stays with the caller.
        NavigateUpIconButton(onNavigateUp)
    }
}
