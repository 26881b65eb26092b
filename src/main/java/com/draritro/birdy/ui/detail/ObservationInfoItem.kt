/*
 * Adds one lazy-list item holding AnimatedObservationInfoSection and passes every argument through
 * in order. Its animation keys come from the same carousel groups and visible photos as the
 * carousel.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.foundation.lazy.LazyListScope
import com.draritro.birdy.model.BirdWithPhotos
import java.util.Locale

internal fun LazyListScope.ObservationInfoItem(
    selectedRecord: BirdWithPhotos,
    carouselGroups: List<ObservationCarouselGroup>,
    visiblePhotos: List<VisiblePhoto>,
    locale: Locale,
    locationName: String,
    onOpenBirdGuide: (String) -> Unit
) = item {
    AnimatedObservationInfoSection(
        selectedRecord,
        carouselGroups,
        visiblePhotos,
        locale,
        locationName,
        onOpenBirdGuide
    )
}
