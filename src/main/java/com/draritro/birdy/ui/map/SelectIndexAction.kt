/*
 * Binds one index to a selection callback as a no-argument click action.
 */
package com.draritro.birdy.ui.map

internal class SelectIndexAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSelect(index)
}
