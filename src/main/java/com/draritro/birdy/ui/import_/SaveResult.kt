/*
 * Saves through the view model and forwards the returned Long only when it is non-null.
 */
package com.draritro.birdy.ui.import_

private suspend fun saveResult(
    viewModel: QuickIdentificationViewModel,
    onSaveComplete: (Long) -> Unit,
) {
    viewModel.save()?.let(onSaveComplete)
}
