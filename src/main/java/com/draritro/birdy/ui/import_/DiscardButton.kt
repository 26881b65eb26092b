/*
 * Shows a delete icon button that first asks the view model to discard, then calls the navigate-up
 * callback.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.draritro.birdy.R

@Composable
internal fun DiscardButton(viewModel: QuickIdentificationViewModel, onNavigateUp: () -> Unit) {
    // Both arguments are the remember keys, so the click handler is rebuilt only when one of them
    // changes.
    val onDiscard = remember(viewModel, onNavigateUp) {
        {
            viewModel.discard()
            onNavigateUp()
        }
    }
    IconButton(
        onClick = onDiscard,
    ) { Icon(Icons.Outlined.DeleteOutline, contentDescription = stringResource(R.string.action_discard)) }
}
