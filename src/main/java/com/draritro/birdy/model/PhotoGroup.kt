/*
 * Room row in photo_groups, linked to a bird record through bird_id and ordered among that
 * record's groups by sort_index.
 */
package com.draritro.birdy.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * When left unset, mediaType is PHOTO and textContent is null.
 */
@Entity(tableName = "photo_groups")
data class PhotoGroup(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "bird_id")
    val birdId: Long,
    @ColumnInfo(name = "sort_index")
    val sortIndex: Int,
    @ColumnInfo(name = "media_type")
    val mediaType: ObservationMediaType = ObservationMediaType.PHOTO,
    @ColumnInfo(name = "text_content")
    val textContent: String? = null,
)
