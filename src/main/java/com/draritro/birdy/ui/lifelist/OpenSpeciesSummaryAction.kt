/*
 * Click action that passes an entry's Latin name to onOpenSpeciesSummary, or its display name when
 * that is null.
 */
package com.draritro.birdy.ui.lifelist

internal class OpenSpeciesSummaryAction(
    private val onOpenSpeciesSummary: (String) -> Unit,
    private val entry: LifeListEntry,
) : () -> Unit {
    override fun invoke() {
        onOpenSpeciesSummary(entry.latinName ?: entry.displayName)
    }
}
