/*
 * Loads a diary day with each Bird row whose diary_day_id matches its id, as BirdWithPhotos.
 */
package com.draritro.birdy.model

import androidx.room.Embedded
import androidx.room.Relation

data class DiaryDayWithRecords(
    @Embedded val diaryDay: DiaryDay,
    @Relation(
        entity = Bird::class,
        parentColumn = "id",
        entityColumn = "diary_day_id",
    )
    val records: List<BirdWithPhotos>,
)
