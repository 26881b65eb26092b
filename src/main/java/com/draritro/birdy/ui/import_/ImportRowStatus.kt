package com.draritro.birdy.ui.import_

/**
 * Where an import row stands. PREPARING and IDENTIFYING still have work running; the rows the
 * save turns into records (drafts or complete) are the saveable ones.
 */
enum class ImportRowStatus {
    PREPARING,
    READY,
    IDENTIFYING,
    IDENTIFIED,
    UNIDENTIFIED,
    FAILED,
    QUOTA_LIMITED,
    DUPLICATE,
    DELETED,
    MERGED,
    ;

    val isInFlight: Boolean get() = this == PREPARING || this == IDENTIFYING

    val isSaveable: Boolean
        get() = this == READY || this == IDENTIFIED || this == UNIDENTIFIED || this == FAILED || this == QUOTA_LIMITED

    companion object {
        /** Rows built without a status read it from the placeholder species names used before statuses. */
        fun fromLegacySpeciesName(speciesName: String, isDuplicate: Boolean, isDeleted: Boolean): ImportRowStatus = when {
            isDeleted -> DELETED
            isDuplicate -> DUPLICATE
            speciesName == "__pending__" -> IDENTIFYING
            speciesName == "__failed__" -> FAILED
            speciesName == "__unidentified__" -> UNIDENTIFIED
            else -> IDENTIFIED
        }
    }
}

/** Whether identification has been tried on a row; automatic identification runs only on NOT_ATTEMPTED rows. */
enum class IdentificationAttemptState {
    NOT_ATTEMPTED,
    IN_PROGRESS,
    FINISHED,
    ;

    companion object {
        fun from(status: ImportRowStatus): IdentificationAttemptState = when (status) {
            ImportRowStatus.IDENTIFYING -> IN_PROGRESS
            ImportRowStatus.IDENTIFIED, ImportRowStatus.UNIDENTIFIED, ImportRowStatus.FAILED, ImportRowStatus.QUOTA_LIMITED -> FINISHED
            else -> NOT_ATTEMPTED
        }
    }
}
