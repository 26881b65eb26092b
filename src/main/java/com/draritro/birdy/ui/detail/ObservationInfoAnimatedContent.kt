/*
 * Renders ObservationInfoSection for the selected record inside AnimatedContent. Switching records
 * animates only when the carousel group key changes. The content reads the record it is handed,
 * not selectedRecord.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.textContents
import com.draritro.birdy.model.isComplete
import java.util.Locale

@Composable
internal fun AnimatedObservationInfoSection(
    selectedRecord: BirdWithPhotos,
    carouselGroups: List<ObservationCarouselGroup>,
    visiblePhotos: List<VisiblePhoto>,
    locale: Locale,
    locationName: String,
    onOpenBirdGuide: (String) -> Unit
) = AnimatedContent(
    targetState = selectedRecord,
    // Content only animates when the record falls into a different carousel group.
    contentKey = { record ->
        carouselGroups.firstOrNull { group ->
            group.photoIndices.any { index -> visiblePhotos.getOrNull(index)?.birdId == record.bird.id }
        }?.id
    },
    label = "observation-group-info"
) { record ->
    record.bird.let { bird ->
        ObservationInfoSection(
            birdName = bird.displayName(locale),
            showsNameLoadingIndicator = !bird.isComplete,
            latinName = bird.latinName,
            photoDate = bird.photoDate,
            locationName = locationName,
            texts = record.textContents,
            locale = locale,
            onOpenBirdGuide = bird.latinName?.takeIf { it.isNotBlank() }?.let { latinName -> { onOpenBirdGuide(latinName) } }
        )
    }
}
