/*
 * Draws one life-list row for an entry with an 8dp gap beneath it, and hands the row a click
 * action bound to that entry.
 */
package com.draritro.birdy.ui.lifelist

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/** One life-list row and the gap below it. */
@Composable
internal fun LifeListItem(
    entry: LifeListEntry,
    locale: Locale,
    onOpenSpeciesSummary: (String) -> Unit,
) {
    // Keyed on both the callback and the entry, so LifeRow keeps receiving the same action object
    // until either one changes.
    val onOpenSpeciesSummaryAction = remember(onOpenSpeciesSummary, entry) {
        OpenSpeciesSummaryAction(onOpenSpeciesSummary, entry)
    }
    LifeRow(
        entry,
        locale,
        onOpenSpeciesSummaryAction,
    )
    Spacer(Modifier.height(8.dp))
}
