/*
 * Adds one lazy-list item that shows a bird's observation info directly, without the animated
 * wrapper. The bird comes in separately, and selectedRecord only supplies the texts.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.foundation.lazy.LazyListScope
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.textContents
import com.draritro.birdy.model.isComplete
import java.util.Locale

internal fun LazyListScope.ObservationInfoFallbackItem(
    bird: Bird,
    locale: Locale,
    locationName: String,
    selectedRecord: BirdWithPhotos?,
    onOpenBirdGuide: (String) -> Unit
) = item {
    ObservationInfoSection(
        birdName = bird.displayName(locale),
        showsNameLoadingIndicator = !bird.isComplete,
        latinName = bird.latinName,
        photoDate = bird.photoDate,
        locationName = locationName,
        texts = selectedRecord?.textContents.orEmpty(),
        locale = locale,
        onOpenBirdGuide = bird.latinName?.takeIf { it.isNotBlank() }?.let { latinName -> { onOpenBirdGuide(latinName) } }
    )
}
