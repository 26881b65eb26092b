package com.draritro.birdy.model

/**
 * A species-level cover photo, keyed by [speciesKey].
 */
data class SpeciesGuideCover(
    val speciesKey: String,
    val assetIdentifier: String
)
