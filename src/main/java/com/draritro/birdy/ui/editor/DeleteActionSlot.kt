/*
 * Places the delete button in a raised circular card for use inside a Row. The enabled flag and
 * onDelete callback pass straight through to DeleteIconButton.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.theme.BirdyColors

@Composable
internal fun RowScope.DeleteActionSlot(
    enabled: Boolean,
    onDelete: () -> Unit,
) {
    // The 8 dp end padding leaves a gap after the 46 dp circle, and the circle shape clips the
    // card and its shadow to a disc.
    Surface(
        modifier = Modifier
            .padding(end = 8.dp)
            .size(46.dp),
        shape = CircleShape,
        color = BirdyColors.cardBackground,
        shadowElevation = 8.dp,
    ) {
        DeleteIconButton(enabled = enabled, onDelete = onDelete)
    }
}
