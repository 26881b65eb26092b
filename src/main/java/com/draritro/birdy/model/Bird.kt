/*
 * Holds one bird record with its species, names, location and completion state. It also adds
 * derived views: a display name where the edit wins, a check against placeholder species names,
 * and a key that groups records of one species.
 */
package com.draritro.birdy.model

import java.util.Locale

data class Bird(
    val id: Long = 0,
    val speciesId: Int? = null,
    val speciesName: String,
    val chineseName: String? = null,
    val latinName: String? = null,
    val editedName: String? = null,
    val confidence: Double? = null,
    val identificationSource: String? = null,
    val coverPhotoIdentifier: String? = null,
    val speciesCategory: SpeciesCategory = SpeciesCategory.UNKNOWN,
    val isManuallyEdited: Boolean = false,
    val createdAt: Long,
    val photoDate: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val recordState: RecordState = RecordState.COMPLETE,
    val diaryDayId: Long? = null,
    val locationNameOverride: String? = null
)

val Bird.displayName: String
    get() = editedName ?: chineseName ?: speciesName

val Bird.hasCustomName: Boolean
    get() = editedName != null

fun Bird.displayName(locale: Locale): String {
    editedName?.let { return it }
    // Only a Chinese locale falls back to chineseName. With editedName null, chineseName set and
    // speciesName "Sparrow", other locales show "Sparrow".
    return if (locale.language == "zh") {
        chineseName ?: speciesName
    } else {
        speciesName
    }
}

/** A record is complete when its species name is not empty and not one of the placeholder names. */
val Bird.isComplete: Boolean
    get() {
        // Trimming and lowercasing first means " Unidentified " also counts as incomplete.
        val normalized = speciesName.trim().lowercase()
        return normalized.isNotEmpty() &&
            normalized != DRAFT_SPECIES_NAME &&
            normalized != "unidentified" &&
            normalized != "__pending__" &&
            normalized != "__failed__" &&
            normalized != "__unidentified__"
    }

val Bird.speciesIdentityKey: String
    get() = when {
        // The first available source wins, so records sharing speciesId 42 both get "id:42" even
        // when their names differ.
        speciesId != null -> "id:$speciesId"
        !latinName.isNullOrBlank() -> "latin:${latinName.trim().lowercase(Locale.ROOT)}"
        !chineseName.isNullOrBlank() -> "zh:${chineseName.trim()}"
        else -> "name:${speciesName.trim().lowercase(Locale.ROOT)}"
    }

const val DRAFT_SPECIES_NAME = "__birdy_draft__"
