package com.draritro.birdy.ui.editor

private suspend fun DeleteRecordAndNavigateUp(
    viewModel: ObservationRecordEditorViewModel,
    onNavigateUp: () -> Unit,
) {
    // Navigates up only when deleteRecord returns true; otherwise the editor stays open.
    if (viewModel.deleteRecord()) {
        onNavigateUp()
    }
}
