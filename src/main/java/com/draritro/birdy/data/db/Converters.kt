/*
 * Room type converters that store the three enums in text columns under their constant names.
 */
package com.draritro.birdy.data.db

import androidx.room.TypeConverter
import com.draritro.birdy.model.ObservationMediaType
import com.draritro.birdy.model.RecordState
import com.draritro.birdy.model.SpeciesCategory

class Converters {
    @TypeConverter
    fun fromSpeciesCategory(value: SpeciesCategory): String = value.name

    @TypeConverter
    fun toSpeciesCategory(value: String): SpeciesCategory = SpeciesCategory.valueOf(value)

    @TypeConverter
    fun fromRecordState(value: RecordState): String = value.name

    @TypeConverter
    fun toRecordState(value: String): RecordState = RecordState.valueOf(value)

    @TypeConverter
    fun fromObservationMediaType(value: ObservationMediaType): String = value.name

    @TypeConverter
    fun toObservationMediaType(value: String): ObservationMediaType = ObservationMediaType.valueOf(value)
}
