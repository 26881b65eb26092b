package com.draritro.birdy.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun NavigateUpIconButton(
    scope: CoroutineScope,
    viewModel: ObservationRecordEditorViewModel,
    onNavigateUp: () -> Unit,
) {
    IconButton(
        onClick = remember(scope, viewModel, onNavigateUp) {
            {
                // If this scope is cancelled before cancel returns, onNavigateUp is never called.
                scope.launch {
                    CancelAndNavigateUpFromIcon(viewModel, onNavigateUp)
                }
            }
        },
        content = {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = stringResource(id = R.string.back),
                tint = BirdyColors.functionalText,
            )
        },
    )
}
