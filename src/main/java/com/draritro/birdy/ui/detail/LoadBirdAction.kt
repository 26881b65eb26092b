/*
 * Wraps a call to viewModel.loadBird as a no-argument function object.
 */
package com.draritro.birdy.ui.detail

private class LoadBirdAction(val viewModel: SpeciesDetailViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadBird()
    }
}
