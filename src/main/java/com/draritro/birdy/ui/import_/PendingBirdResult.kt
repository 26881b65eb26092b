/*
 * Holds one imported group of media assets and its identification result as an immutable value.
 * Defaults derive status from speciesName, isDuplicate and isDeleted, and attemptState from
 * status. A caller that passes status explicitly bypasses that derivation, and copy() keeps the
 * old values rather than recomputing them. The computed properties read status, the flags and
 * assetIdentifiers to decide visibility, eligibility for automatic identification, organizing and
 * saving.
 */
package com.draritro.birdy.ui.import_

import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.service.identification.RecognitionQuotaError
import java.util.UUID

/**
 * Result of identifying a bird in imported media — temporary holding area.
 */
data class PendingBirdResult(
    val id: String = UUID.randomUUID().toString(),
    val speciesName: String,
    val chineseName: String? = null,
    val latinName: String? = null,
    val speciesId: Int? = null,
    val confidence: Double? = null,
    val source: String? = null,
    val assetIdentifiers: List<String>,
    val mediaTypes: List<String> = List(assetIdentifiers.size) { "photo" },
    val durations: List<Double?> = emptyList(),
    val localVideoFilenames: List<String?> = emptyList(),
    val capturedAt: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val photoLocations: List<ImportPhotoLocation> = emptyList(),
    val contentHashes: List<String?> = emptyList(),
    val mimeTypes: List<String?> = emptyList(),
    val speciesCategory: SpeciesCategory = SpeciesCategory.BIRD,
    val isDuplicate: Boolean = false,
    val isDeleted: Boolean = false,
    val isLifer: Boolean = false,
    val quota: RecognitionQuotaError? = null,
    val status: ImportRowStatus = ImportRowStatus.fromLegacySpeciesName(speciesName, isDuplicate, isDeleted),
    val attemptState: IdentificationAttemptState = IdentificationAttemptState.from(status),
    val mergedInto: String? = null,
    val itemCount: Int = 1,
) {
    val isPreparing: Boolean get() = status == ImportRowStatus.PREPARING
    val isWaitingForIdentification: Boolean get() = status == ImportRowStatus.READY
    val isIdentifying: Boolean get() = status == ImportRowStatus.IDENTIFYING
    val isPending: Boolean get() = status.isInFlight
    val isFailed: Boolean get() = status == ImportRowStatus.FAILED
    val isQuotaLimited: Boolean get() = status == ImportRowStatus.QUOTA_LIMITED
    val isUnidentified: Boolean get() = status == ImportRowStatus.UNIDENTIFIED
    val isMerged: Boolean get() = status == ImportRowStatus.MERGED
    // The name is trimmed and lowercased before the marker check, so "  Unidentified ",
    // "__PENDING__" and a blank name all yield false.
    val hasSpeciesName: Boolean get() = speciesName.trim().lowercase() !in setOf("", "__pending__", "__failed__", "__unidentified__", "__birdy_draft__", "unidentified")
    val isOrganized: Boolean get() = hasSpeciesName
    val hasFinishedIdentification: Boolean get() = attemptState == IdentificationAttemptState.FINISHED

    // PREPARING rows stay visible even with no assets yet, while any other row needs at least one
    // asset.
    val isVisibleOrganizerItem: Boolean
        get() = !isDeleted && !isMerged && (status == ImportRowStatus.PREPARING || assetIdentifiers.isNotEmpty())

    // True only for a READY row never attempted that has no real species name and also passes
    // canOrganize, so a named or already attempted row is skipped.
    val isAwaitingAutomaticIdentification: Boolean
        get() = status == ImportRowStatus.READY &&
            attemptState == IdentificationAttemptState.NOT_ATTEMPTED &&
            !isOrganized &&
            canOrganize

    val canOrganize: Boolean
        get() = !isDeleted && !isDuplicate && !isMerged && assetIdentifiers.isNotEmpty() && status !in setOf(
            ImportRowStatus.PREPARING,
            ImportRowStatus.IDENTIFYING,
        )

    // Unlike canOrganize, this defers to status.isSaveable instead of excluding specific statuses.
    val isSaveable: Boolean get() = !isDeleted && status.isSaveable && !isDuplicate && !isMerged && assetIdentifiers.isNotEmpty()
}
