/*
 * Shows the preview image of the selected app icon, a 6 dp gap and a chevron, with no layout of
 * its own, so the calling container arranges them.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun AppIconRow(
    currentAppIcon: State<AppIconOption>,
) {
    // Reading currentAppIcon.value during composition makes this row recompose and load a new
    // preview whenever the selected icon changes.
    val previewPainter = painterResource(currentAppIcon.value.previewRes)

    Image(
        painter = previewPainter,
        contentDescription = null,
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(7.dp)),
        contentScale = ContentScale.Fit,
    )
    Spacer(Modifier.width(6.dp))
    ChevronIcon()
}
