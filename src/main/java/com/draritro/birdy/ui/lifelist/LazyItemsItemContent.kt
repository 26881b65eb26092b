package com.draritro.birdy.ui.lifelist

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

private class LazyItemsItemContent(
    private val items: List<LifeListEntry>,
    private val locale: Locale?,
    private val onOpenSpeciesSummary: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        // locale must be non-null before any row composes, or !! throws.
        val locale = locale!!
        // The action is keyed on the callback and the entry, so it is built again only when either
        // of them changes.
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

}
