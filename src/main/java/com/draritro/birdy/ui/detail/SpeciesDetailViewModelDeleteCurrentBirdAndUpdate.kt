package com.draritro.birdy.ui.detail

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.getAllPhotos
import com.draritro.birdy.service.photo.PhotoImportService
import com.draritro.birdy.ui.common.PageLoadState

suspend fun SpeciesDetailViewModel.deleteCurrentBirdAndUpdate(
    selected: BirdWithPhotos,
    onDeleted: (Boolean) -> Unit
) {
        // Media is removed first; if a delete throws, the record and state stay unchanged.
        val photoService = PhotoImportService(BirdyApp.instance)
        selected.getAllPhotos().forEach { photo ->
            photoService.deleteLocalImage(photo.assetIdentifier)
            photo.localVideoFilename?.let { photoService.deleteLocalVideo(it) }
        }
        repository.delete(selected.bird)

        // Read after the delete, so the removed bird is never counted.
        val remaining = recordsInScope(selected)
        // An empty scope shows MISSING; otherwise the first remaining record becomes current.
        _state.value = if (remaining.isEmpty()) {
            RecordDetailState(PageLoadState.MISSING)
        } else {
            val next = remaining.first()
            prepareSnapshot(next, remaining, _state.value)
        }
        // True means another record is now shown.
        onDeleted(remaining.isNotEmpty())
}
