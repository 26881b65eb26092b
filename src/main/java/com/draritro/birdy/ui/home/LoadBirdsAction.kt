/*
 * Wraps the view model's loadBirds call as a no-argument function value.
 */
package com.draritro.birdy.ui.home

private class LoadBirdsAction(private val viewModel: DayDetailViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadBirds()
    }

}
