/*
 * Lists the stages a diary backup export can be in for the UI, each carrying only the data that
 * stage needs.
 */
package com.draritro.birdy.ui.profile

import com.draritro.birdy.service.backup.DiaryBackupArchive
import com.draritro.birdy.service.backup.DiaryBackupProgress
import com.draritro.birdy.service.backup.DiaryBackupSummary

sealed interface DiaryBackupExportUiState {
    data object Preparing : DiaryBackupExportUiState
    data class Packing(val progress: DiaryBackupProgress) : DiaryBackupExportUiState
    /**
     * Ready and Saving both carry the packed archive, while Saved keeps only its summary.
     */
    data class Ready(val archive: DiaryBackupArchive) : DiaryBackupExportUiState
    data class Saving(val archive: DiaryBackupArchive) : DiaryBackupExportUiState
    data class Saved(val summary: DiaryBackupSummary) : DiaryBackupExportUiState
    data class Failed(val message: String) : DiaryBackupExportUiState
}
