package com.draritro.birdy.ui.home

/**
 * Maps every index to one fixed type, throwing for any non-entry item.
 */
private class TimelineItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Every entry shares one content type; the cast still checks the item's type.
        items[index] as DayTimelineEntry
        return "timeline-record"
    }
}
