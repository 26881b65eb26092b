/*
 * Shows a square thumbnail by passing the caller's modifier, sized to one edge length, plus the
 * corner radius and a pixel decode size to BirdyMediaImage.
 */
package com.draritro.birdy.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun PhotoThumbnail(
    identifier: String,
    size: Dp,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 8.dp,
) {
    // Density turns the dp edge into whole pixels, so 48.dp at density 2.0 decodes at 96 px.
    val density = LocalDensity.current
    // The last argument is the decode size in pixels for the thumbnail.
    BirdyMediaImage(
        identifier,
        modifier.size(size),
        cornerRadius,
        with(density) { size.roundToPx() },
    )
}
