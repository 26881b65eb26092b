/*
 * Bundles a bird with its photo groups and an optional diary day for location fallback.
 */
package com.draritro.birdy.model

data class BirdWithPhotos(
    val bird: Bird,
    val photoGroups: List<PhotoGroupWithPhotos>,
    val diaryDay: DiaryDay? = null
)
