/*
 * Diffs two marker maps by id; a marker whose target changed lands in both sets, so it is removed
 * and re-added.
 */
package com.draritro.birdy.ui.map

internal fun mapMarkerChanges(
    previous: Map<Long, MapMarkerTarget>,
    next: Map<Long, MapMarkerTarget>,
): MapMarkerChanges {
    val changedIds = previous.keys.intersect(next.keys).filterTo(mutableSetOf()) { previous[it] != next[it] }
    return MapMarkerChanges(
        removeIds = previous.keys - next.keys + changedIds,
        addIds = next.keys - previous.keys + changedIds,
    )
}
