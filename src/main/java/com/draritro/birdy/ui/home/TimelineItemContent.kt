package com.draritro.birdy.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale

private class TimelineItemContent(
    private val items: List<Any?>,
    private val locale: Locale,
    private val timelineEntries: List<Any?>,
    private val onOpenObservationRecords: (Any?) -> Unit,
    private val onOpenSpeciesDetail: (Any?) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The scope receiver goes unused; only the index picks the entry.
     */
    @Composable
    @Suppress("UnusedReceiverParameter")
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the list holds anything else.
        val entry = items[index] as DayTimelineEntry
        TimelineRecord(
            entry = entry,
            locale = locale,
            isLast = index == timelineEntries.lastIndex,
            onAction = remember(onOpenObservationRecords, entry, onOpenSpeciesDetail) {
                {
                    onOpenObservationRecords(entry)
                }
            },
        )
    }
}
