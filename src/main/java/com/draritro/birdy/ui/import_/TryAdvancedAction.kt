/*
 * Wraps viewModel.tryAdvanced as a plain no-argument callback object.
 */
package com.draritro.birdy.ui.import_

private class TryAdvancedAction(
    private val viewModel: QuickIdentificationViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.tryAdvanced()
    }
}
