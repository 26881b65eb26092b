/*
 * Draws the guide's navigate-up control, which the screen places as the top app bar's navigation
 * icon; tapping it calls the supplied callback.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.theme.BirdyColors

/**
 * Round back button on a circular card-coloured surface.
 */
@Composable
fun GuideBackButton(onNavigateUp: () -> Unit) {
    // The 8dp start padding insets the circle from the bar's edge, and the shadow lifts it off the
    // bar.
    Surface(
        modifier = Modifier.padding(start = 8.dp),
        shape = CircleShape,
        color = BirdyColors.cardBackground,
        shadowElevation = 8.dp,
    ) {
        IconButton(onClick = onNavigateUp) {
            // The auto-mirrored arrow flips in right-to-left layouts; accessibility services read
            // the fixed "Back" description.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }
    }
}
