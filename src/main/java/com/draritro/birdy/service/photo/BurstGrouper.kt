/*
 * Sorts import items by capture time and splits them into bursts: a new group starts when the gap
 * to the previous item reaches three seconds or either time is missing.
 */
package com.draritro.birdy.service.photo

object BurstGrouper {
    private const val BURST_INTERVAL_MS = 3000L

    fun group(items: List<ImportItem>): List<ImportGroup> {
        if (items.isEmpty()) return emptyList()

        // Items without a capture time sort last, and each ends up alone because its gap counts as
        // unbounded.
        val sorted = items.sortedBy { it.capturedAt ?: Long.MAX_VALUE }
        val groups = mutableListOf<MutableList<ImportItem>>()
        var currentGroup = mutableListOf(sorted.first())
        var previousCapturedAt = sorted.first().capturedAt

        for (i in 1 until sorted.size) {
            val item = sorted[i]
            val gap = if (previousCapturedAt != null && item.capturedAt != null) {
                item.capturedAt - previousCapturedAt
            } else {
                Long.MAX_VALUE
            }

            // Shots at 0, 2000 and 5500 ms give [0, 2000] and [5500], since 3500 is not below
            // 3000.
            if (gap < BURST_INTERVAL_MS) {
                currentGroup.add(item)
            } else {
                groups.add(currentGroup)
                currentGroup = mutableListOf(item)
            }
            // Gaps are measured from the previous item, not the group start, so a long run of
            // close shots stays one group.
            previousCapturedAt = item.capturedAt
        }
        groups.add(currentGroup)

        return groups.map { ImportGroup(items = it) }
    }
}
