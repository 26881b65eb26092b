/*
 * Replaces the view model's stored photo with a copy of the chosen image and publishes its capture
 * time and place from EXIF data. It then runs recognition on the decoded bitmap, using a mode
 * chosen by the Plus status.
 */
package com.draritro.birdy.ui.import_

import android.net.Uri

import com.draritro.birdy.service.identification.IdentificationRequest
import com.draritro.birdy.service.identification.IdentificationResult
import com.draritro.birdy.service.identification.RecognitionMode

import java.util.Locale

internal suspend fun QuickIdentificationViewModel.identifyUri(uri: Uri): IdentificationResult {
    // Deletes the previous local copy first, so picking again does not keep the earlier image.
    storedPhoto?.identifier?.let { mediaImportService.deleteLocalImage(it) }
    storedPhoto = mediaImportService.saveOriginalPhoto(uri)
    _selectedAssetIdentifier.value = storedPhoto?.identifier
    // Falls back to the current time when the image has no EXIF date.
    capturedAtMillis = mediaImportService.extractExifDate(uri) ?: System.currentTimeMillis()
    _capturedAt.value = capturedAtMillis

    val location = mediaImportService.extractExifLocation(uri)
    latitude = location?.first
    longitude = location?.second
    // A place name and region code are looked up only when both coordinates exist; otherwise each
    // is cleared to null.
    _locationName.value = if (latitude != null && longitude != null) {
        locationResolver.resolve(requireNotNull(latitude), requireNotNull(longitude), Locale.getDefault())
    } else {
        null
    }
    regionCode = if (latitude != null && longitude != null) {
        locationResolver.resolveRegionCode(requireNotNull(latitude), requireNotNull(longitude))
    } else {
        null
    }

    // Throws if saveOriginalPhoto returned null.
    val photo = storedPhoto!!
    val bitmap = imageCache.loadBitmap(photo.identifier, 1200)
        ?: error("Unable to decode selected photo")
    val mode = if (hasActivePlus()) RecognitionMode.ADVANCED else RecognitionMode.STANDARD
    // Records the mode that was used.
    lastMode = mode
    return identificationService.identify(
        bitmap,
        IdentificationRequest(regionCode, mode),
    )
}
