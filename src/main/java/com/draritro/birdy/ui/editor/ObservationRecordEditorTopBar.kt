package com.draritro.birdy.ui.editor

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Top bar for the record editor. The navigation icon gets the scope, view model and onNavigateUp.
 * The actions get only the state and the delete-dialog flag, which they can set because it is a
 * MutableState.
 */
private class ObservationRecordEditorTopBar(
    private val scope: CoroutineScope,
    private val viewModel: ObservationRecordEditorViewModel,
    private val onNavigateUp: () -> Unit,
    private val state: State<ObservationRecordEditorState>,
    private val showDeleteDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        CenterAlignedTopAppBar(
            title = { Text("观鸟记录") },
            navigationIcon = {
                TopBarNavigationIcon(
                    scope = scope,
                    viewModel = viewModel,
                    onNavigateUp = onNavigateUp,
                )
            },
            actions = {
                TopBarActions(
                    state = state,
                    showDeleteDialog = showDeleteDialog,
                )
            },
        )
    }
}
