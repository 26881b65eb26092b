package com.draritro.birdy.ui.import_

import java.util.UUID

enum class ImportSaveState { IDLE, SAVING, FAILED }

/** A running "identify all drafts" pass and how many rows it took on. */
data class BulkIdentificationState(
    val isRunning: Boolean = false,
    val targetCount: Int = 0,
)

/** The placeholder row made for one picked item before it is prepared. */
data class ImportSelectionDescriptor(
    val id: String = UUID.randomUUID().toString(),
    val mediaType: String = "photo",
    val capturedAt: Long? = null,
)

/** Names of an identification after the checklist match; speciesId only comes from the checklist. */
data class CanonicalIdentification(
    val speciesName: String,
    val chineseName: String?,
    val latinName: String?,
    val speciesId: Int?,
)

/** Where one photo of a row was taken, paired by index with the row's asset identifiers. */
data class ImportPhotoLocation(
    val latitude: Double?,
    val longitude: Double?,
)

/**
 * Counts over the rows that stand on their own (not deleted, not merged into another row). A row
 * is completed once no work runs on it any more.
 */
data class ImportProgressSummary(
    val totalCount: Int,
    val completedCount: Int,
) {
    val isComplete: Boolean get() = totalCount > 0 && completedCount == totalCount
    val progress: Float get() = if (totalCount == 0) 0f else completedCount.toFloat() / totalCount

    companion object {
        fun from(results: List<PendingBirdResult>): ImportProgressSummary {
            val rows = results.filter { !it.isDeleted && !it.isMerged }
            return ImportProgressSummary(rows.size, rows.count { !it.status.isInFlight })
        }
    }
}
