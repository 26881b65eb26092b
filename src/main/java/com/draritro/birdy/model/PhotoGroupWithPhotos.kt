/*
 * Loads a photo group with each BirdPhoto whose group_id matches the group's id.
 */
package com.draritro.birdy.model

import androidx.room.Embedded
import androidx.room.Relation

data class PhotoGroupWithPhotos(
    @Embedded val photoGroup: PhotoGroup,
    @Relation(
        parentColumn = "id",
        entityColumn = "group_id",
    )
    val photos: List<BirdPhoto>,
)
