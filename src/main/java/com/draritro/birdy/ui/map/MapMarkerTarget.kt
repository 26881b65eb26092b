package com.draritro.birdy.ui.map

/** Identity and geographic target for a map marker. */
internal data class MapMarkerTarget(
    val id: Long,
    val latitude: Double,
    val longitude: Double,
)
