/*
 * Adds the photo carousel as a lazy-list item. A fullscreen request goes either to an in-screen
 * overlay or to the fullscreen route callback. Index changes go to the view model's
 * navigateToPhoto. The shared fullscreenCoversSource flag is written by the overlay's callback and
 * read by the carousel to learn when the source photo is covered.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.draritro.birdy.service.benchmark.PerformanceTrace

internal fun LazyListScope.RecordDetailPhotoCarouselItem(
    visiblePhotos: List<VisiblePhoto>,
    videoSession: VideoPlaybackSession?,
    carouselGroups: List<ObservationCarouselGroup>,
    currentIndex: Int,
    viewModel: SpeciesDetailViewModel,
    fullscreenOwner: Any,
    overlay: FullscreenPhotoOverlayState?,
    fullscreenCoversSource: MutableState<Boolean>,
    onOpenFullscreenPhoto: (String, String?) -> Unit
) = item {
    // getOrNull yields null for an out-of-range index, such as -1 or any index into an empty list,
    // so no asset is marked visible.
    val currentPhoto = visiblePhotos.getOrNull(currentIndex)
    PhotoCarousel(
        photos = visiblePhotos,
        videoSession = videoSession,
        carouselGroups = carouselGroups,
        currentIndex = currentIndex,
        visibleAssetIdentifier = currentPhoto?.assetIdentifier,
        isFullscreenCovering = { fullscreenCoversSource.value },
        onCurrentIndexChanged = { index -> viewModel.navigateToPhoto(index) },
        onOpenFullscreen = { sourceBounds ->
            visiblePhotos.getOrNull(currentIndex)?.let { photo ->
                PerformanceTrace.mark("fullscreen.open.request")
                // Outside a FullscreenPhotoOverlayHost the fullscreen route is opened instead.
                if (overlay == null) return@let onOpenFullscreenPhoto(photo.assetIdentifier, photo.localVideoFilename)
                // Starts uncovered; the overlay raises the flag through onSourceHiddenChange once
                // it actually covers the source.
                fullscreenCoversSource.value = false
                // The request carries fullscreenOwner, the same key FullscreenOverlayDisposable
                // uses to clear the overlay. Dismissal does nothing here, and the carousel's video
                // session is passed along.
                overlay.show(
                    FullscreenPhotoRequest(
                        owner = fullscreenOwner,
                        identifier = photo.assetIdentifier,
                        sourceBounds = sourceBounds,
                        onSourceHiddenChange = { covers -> fullscreenCoversSource.value = covers },
                        onDismiss = {},
                        videoSession = videoSession
                    )
                )
            }
        }
    )
}
