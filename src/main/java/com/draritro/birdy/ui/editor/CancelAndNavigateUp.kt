/*
 * Cancels the edit through the view model, then navigates up.
 */
package com.draritro.birdy.ui.editor

internal suspend fun leaveEditor(
    viewModel: ObservationRecordEditorViewModel,
    onNavigateUp: () -> Unit,
) {
    viewModel.cancel()
    onNavigateUp()
}
