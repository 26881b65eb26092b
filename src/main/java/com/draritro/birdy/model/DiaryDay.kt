package com.draritro.birdy.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on day_start allows at most one row for each start value.
 */
@Entity(
    tableName = "diary_days",
    indices = [Index(value = ["day_start"], unique = true)],
)
data class DiaryDay(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "day_key")
    val dayKey: String,
    @ColumnInfo(name = "day_start")
    val dayStart: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @ColumnInfo(name = "day_location_name")
    val locationName: String? = null,
    @ColumnInfo(name = "day_location_source_record_id")
    val locationSourceRecordId: Long? = null,
)
