/*
 * Marker ids to remove and to add when the marker set changes.
 */
package com.draritro.birdy.ui.map

internal data class MapMarkerChanges(
    val removeIds: Set<Long>,
    val addIds: Set<Long>,
)
