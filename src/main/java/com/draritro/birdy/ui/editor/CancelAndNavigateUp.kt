package com.draritro.birdy.ui.editor

private suspend fun CancelAndNavigateUp(
    viewModel: ObservationRecordEditorViewModel,
    onNavigateUp: () -> Unit,
) {
    // This suspends until cancel returns, so navigation always follows it.
    viewModel.cancel()
    onNavigateUp()
}
