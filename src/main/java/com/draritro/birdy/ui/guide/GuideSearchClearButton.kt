/*
 * Draws an icon button that clears the guide search by passing an empty string to the caller's
 * search change handler.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.draritro.birdy.R

@Composable
internal fun GuideSearchClearButton(onSearchChange: (String) -> Unit) {
    // The test tag lets UI tests find the button.
    IconButton(
        onClick = { onSearchChange("") },
        modifier = Modifier.testTag("guide-search-clear-button"),
    ) {
        // The content description comes from a string resource so screen readers can announce the
        // button.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.clear_search),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
