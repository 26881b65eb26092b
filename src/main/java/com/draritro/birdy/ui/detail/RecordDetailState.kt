/*
 * Immutable UI state for the record detail screen. The derived getters find which record the
 * current carousel photo belongs to, then read that record's coordinates and place name.
 */
package com.draritro.birdy.ui.detail

import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.locationName
import com.draritro.birdy.ui.common.PageLoadState

data class RecordDetailState(
    val loadState: PageLoadState = PageLoadState.LOADING,
    val birdWithPhotos: BirdWithPhotos? = null,
    val records: List<BirdWithPhotos> = emptyList(),
    val navigationItems: List<NavigationItem> = emptyList(),
    val visiblePhotos: List<VisiblePhoto> = emptyList(),
    val carouselGroups: List<ObservationCarouselGroup> = emptyList(),
    val currentPhotoIndex: Int = 0,
    val expandedGroupIds: Set<Long> = emptySet(),
    val locations: Map<Pair<Double, Double>, String> = emptyMap(),
    val mediaRatios: Map<String, Float> = emptyMap(),
) {
    val selectedRecord: BirdWithPhotos?
        get() = visiblePhotos.getOrNull(currentPhotoIndex)
            ?.let { photo -> records.firstOrNull { it.bird.id == photo.birdId } }
            ?: birdWithPhotos

    val currentPhotoLocation: PhotoLocation
        get() {
            // With no selected record both coordinates are null, so hasLocation is false.
            val bird = selectedRecord?.bird
            return PhotoLocation(latitude = bird?.latitude, longitude = bird?.longitude)
        }

    val locationName: String?
        get() = selectedRecord?.locationName
}
