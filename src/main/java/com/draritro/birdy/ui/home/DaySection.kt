/*
 * Summarises one day's bird records for the home list, with its species and photo counts and one
 * preview image per timeline entry.
 */
package com.draritro.birdy.ui.home

import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.firstAssetIdentifier
import com.draritro.birdy.model.photoCount
import com.draritro.birdy.model.speciesIdentityKey
import com.draritro.birdy.model.isComplete

data class DaySection(
    val date: Long,
    val birds: List<BirdWithPhotos>,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationName: String? = null,
    val isVirtualToday: Boolean = false
) {
    /**
     * Only complete records are counted, and records sharing a species identity key count once.
     */
    val speciesCount: Int
        get() = birds.filter { it.bird.isComplete }
            .map { it.bird.speciesIdentityKey }
            .distinct()
            .count()

    val photoCount: Int
        get() = birds.sumOf { it.photoCount }

    val previewAssetIdentifiers: List<String>
        get() {
            // Uses the same clustering as the day timeline, taking each entry's representative
            // asset and skipping entries that have none.
            return DayTimelineEntry.cluster(birds).mapNotNull { it.representative.firstAssetIdentifier }
        }
}
