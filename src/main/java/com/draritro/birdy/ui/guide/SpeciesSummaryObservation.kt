package com.draritro.birdy.ui.guide

import com.draritro.birdy.model.BirdWithPhotos

/** A timeline entry for species detail. */
internal data class SpeciesSummaryObservation(
    val bird: BirdWithPhotos,
    val photoDate: Long,
    val assetIdentifiers: List<String>,
    val locationName: String? = null
)
