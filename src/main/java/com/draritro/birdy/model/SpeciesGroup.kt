package com.draritro.birdy.model

import java.util.Locale

/**
 * A group of sightings that share one species identity key.
 * [birds] holds the group's [BirdWithPhotos] entries in observation order.
 */
data class SpeciesGroup(
    val displayName: String,
    val speciesName: String,
    val chineseName: String?,
    val latinName: String?,
    val birds: List<BirdWithPhotos>
) {
    /** Every photo in the group, flattened across its occurrences. */
    val allPhotos: List<BirdPhoto> get() = birds.flatMap { it.allPhotos }

    val photoCount: Int get() = allPhotos.size

    /** Earliest photo date among the group's birds, or 0 when the group is empty. */
    val earliestDate: Long get() = birds.minOfOrNull { it.bird.photoDate } ?: 0L

    /**
     * Representative photo for the group thumbnail. Prefers the first cover set on any
     * occurrence; otherwise falls back to the first photo.
     */
    val representativeAssetId: String?
        get() = birds.firstNotNullOfOrNull { it.bird.coverPhotoIdentifier }
            ?: allPhotos.firstOrNull()?.assetIdentifier

    /** A bird id to use as a stable navigation key for the group. */
    val representativeBirdId: Long get() = birds.first().bird.id

    /** True when the group's first occurrence was manually edited. */
    val isManuallyEdited: Boolean get() = birds.firstOrNull()?.bird?.isManuallyEdited == true

    /** True when the group's first occurrence carries a custom species name. */
    val hasCustomName: Boolean get() = birds.firstOrNull()?.bird?.hasCustomName == true

    /** Locale-aware display name for the group, honoring any edited name. */
    fun displayName(locale: Locale): String {
        // An edited name on the first occurrence overrides the locale choice entirely.
        birds.firstOrNull()?.bird?.editedName?.let { return it }
        // Only a Chinese-language locale uses chineseName, falling back to speciesName when it is
        // null; every other locale gets speciesName.
        return if (locale.language == "zh") chineseName ?: speciesName else speciesName
    }

    companion object {
        /**
         * Group [birds] into species groups. Entries sharing a species identity key
         * are merged into one [SpeciesGroup], then ordered by each group's earliest date.
         */
        fun fromBirds(birds: List<BirdWithPhotos>): List<SpeciesGroup> {
            // groupBy keeps keys in first-appearance order, and sortedBy is stable, so groups with
            // equal earliest dates stay in input order.
            val grouped = birds.groupBy { it.bird.speciesIdentityKey }
            return grouped.map { (_, entries) ->
                val sample = entries.first().bird
                SpeciesGroup(
                    displayName = sample.displayName,
                    speciesName = sample.speciesName,
                    chineseName = sample.chineseName,
                    latinName = sample.latinName,
                    birds = entries.sortedWith(observationOrder)
                )
            }.sortedBy { it.earliestDate }
        }
    }
}
