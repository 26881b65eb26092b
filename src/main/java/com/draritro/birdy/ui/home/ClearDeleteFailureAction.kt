/*
 * Wraps the view model's clearDeleteFailure call as a no-argument function value.
 */
package com.draritro.birdy.ui.home

private class ClearDeleteFailureAction(private val viewModel: DayDetailViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearDeleteFailure()
    }

}
