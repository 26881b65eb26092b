/*
 * Renders one centered line showing how much advanced usage remains out of a limit, using the
 * caller's color and the app's meta text style.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyType

@Composable
private fun AdvancedUsageText(
    remaining: Int,
    limit: Int,
    contentColor: Color,
) {
    // Both counts are passed to the string resource as format arguments in this order, so swapping
    // them changes the text shown.
    Text(
        text = stringResource(R.string.advanced_usage_remaining, remaining, limit),
        color = contentColor,
        style = BirdyType.sansMeta,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
