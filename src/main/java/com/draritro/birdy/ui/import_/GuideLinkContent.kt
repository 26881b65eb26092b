/*
 * Renders a single centred, accent-coloured line that invites the user to learn about the named
 * species. It ends with a chevron, and a long name is cut to one line with an ellipsis.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors

@Composable
internal fun GuideLinkContent(birdName: String) {
    // The chevron is appended after the localised string, so translations never need to carry it.
    Text(
        text = stringResource(R.string.learn_about_species, birdName) + "  ›",
        color = BirdyColors.accentInk,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier.padding(16.dp),
    )
}
