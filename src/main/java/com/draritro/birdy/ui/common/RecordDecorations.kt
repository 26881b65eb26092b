/*
 * Provides two small circular decorations for record rows. One is a bordered round button that
 * shows an overflow icon and hands every click to the caller's lambda. The other is a pill-shaped
 * badge with a fixed label in the pale gold palette. Both apply the caller's modifier before their
 * own sizing, so outside layout wraps the decoration.
 */
package com.draritro.birdy.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.birdy.ui.theme.BirdyColors

@Composable
fun RecordMoreButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes before size, so the 46.dp circle sits inside 8.dp on each side and takes 62.dp
    // of width.
    Surface(
        modifier = modifier
            .padding(horizontal = 8.dp)
            .size(46.dp),
        shape = CircleShape,
        color = BirdyColors.cardBackground,
        border = BorderStroke(1.dp, BirdyColors.dividerLight),
    ) {
        // The icon is held at 20.dp so it stays small inside the 46.dp circle.
        IconButton(onClick = onClick) {
            Icon(
                imageVector = Icons.Filled.MoreHoriz,
                contentDescription = "更多操作",
                tint = BirdyColors.secondaryText,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

@Composable
fun AwaitingSpeciesBadge(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = BirdyColors.liferGoldPale,
    ) {
        // The padding is on the text inside the surface, so CircleShape stretches into a pill
        // around the label. The explicit fontSize and fontWeight override those values in
        // labelSmall.
        Text(
            text = "待确认",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = BirdyColors.liferGold,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
