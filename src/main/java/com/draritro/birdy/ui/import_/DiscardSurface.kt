/*
 * Places the discard button in a fixed-size circular surface with the card background color and a
 * shadow, and passes both arguments through unchanged.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.theme.BirdyColors

@Composable
internal fun DiscardSurface(viewModel: QuickIdentificationViewModel, onNavigateUp: () -> Unit) {
    Surface(
        modifier = Modifier
            .padding(start = 8.dp)
            .size(46.dp),
        shape = CircleShape,
        color = BirdyColors.cardBackground,
        shadowElevation = 8.dp,
    ) { DiscardButton(viewModel, onNavigateUp) }
}
