package com.draritro.birdy.ui.editor

private suspend fun CancelAndNavigateUpFromIcon(
    viewModel: ObservationRecordEditorViewModel,
    onNavigateUp: () -> Unit,
) {
    // Same order as CancelAndNavigateUp: cancel completes before navigating up.
    viewModel.cancel()
    onNavigateUp()
}
