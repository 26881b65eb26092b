package com.draritro.birdy.service.backup

import java.io.File

/**
 * A finished export in the cache dir; the summary is shown before the user picks where to save it.
 */
data class DiaryBackupArchive(
    val file: File,
    val summary: DiaryBackupSummary,
) {
    companion object {
        const val EXTENSION = ".birdybackup"
    }
}
