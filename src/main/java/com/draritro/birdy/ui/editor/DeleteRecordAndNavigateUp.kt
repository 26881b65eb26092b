/*
 * Navigates up only when viewModel.deleteRecord() returns true; otherwise the editor stays open.
 */
package com.draritro.birdy.ui.editor

internal suspend fun deleteRecord(
    viewModel: ObservationRecordEditorViewModel,
    onNavigateUp: () -> Unit,
) {
    if (viewModel.deleteRecord()) {
        onNavigateUp()
    }
}
