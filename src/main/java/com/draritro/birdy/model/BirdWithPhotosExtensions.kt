/*
 * Derives display and map values for a bird, preferring the bird's own fields and falling back to
 * photos in allPhotos order.
 */
package com.draritro.birdy.model

import java.util.Locale

/** All photos across groups in group + photo index order. */
val BirdWithPhotos.allPhotos: List<BirdPhoto>
    get() = photoGroups
        .sortedWith(compareBy({ it.photoGroup.sortIndex }, { it.photoGroup.id }))
        .flatMap { it.photos.sortedWith(compareBy({ p -> p.sortIndex }, { p -> p.id })) }

/**
 * Returns null only when there is no cover identifier and no photos.
 */
val BirdWithPhotos.firstAssetIdentifier: String?
    get() = bird.coverPhotoIdentifier ?: allPhotos.firstOrNull()?.assetIdentifier

/**
 * Photos need both coordinates to count, so if the bird has neither coordinate, both values come
 * from the same photo.
 */
val BirdWithPhotos.mapLatitude: Double?
    get() = bird.latitude ?: allPhotos.firstNotNullOfOrNull { photo ->
        photo.takeIf { it.latitude != null && it.longitude != null }?.latitude
    }

val BirdWithPhotos.mapLongitude: Double?
    get() = bird.longitude ?: allPhotos.firstNotNullOfOrNull { photo ->
        photo.takeIf { it.latitude != null && it.longitude != null }?.longitude
    }

/**
 * Orders groups by sortIndex alone, without the id tiebreak used by allPhotos, and drops text that
 * is null or empty after trimming.
 */
val BirdWithPhotos.textContents: List<String>
    get() = photoGroups
        .sortedBy { it.photoGroup.sortIndex }
        .filter { it.photoGroup.mediaType == ObservationMediaType.TEXT }
        .mapNotNull { group ->
            group.photoGroup.textContent?.trim()?.takeIf { it.isNotEmpty() }
        }

val BirdWithPhotos.photoCount: Int
    get() = photoGroups.sumOf { it.photos.size }

val BirdWithPhotos.displayName: String
    get() = bird.displayName

fun BirdWithPhotos.displayName(locale: Locale): String = bird.displayName(locale)

/**
 * A blank override yields null rather than the diary name, because takeIf runs after the elvis.
 */
val BirdWithPhotos.locationName: String?
    get() = (bird.locationNameOverride ?: diaryDay?.locationName)?.takeIf { it.isNotBlank() }
