package com.draritro.birdy.ui.detail

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.getAllPhotos
import com.draritro.birdy.service.photo.PhotoImportService

suspend fun SpeciesDetailViewModel.deleteBirdWithMedia(bird: BirdWithPhotos) {
    val photoService = PhotoImportService(BirdyApp.instance)
    // Files are deleted before the record, so a failure here leaves the record in place.
    bird.getAllPhotos().forEach { photo ->
        photoService.deleteLocalImage(photo.assetIdentifier)
        photo.localVideoFilename?.let { photoService.deleteLocalVideo(it) }
    }
    repository.delete(bird.bird)
}
