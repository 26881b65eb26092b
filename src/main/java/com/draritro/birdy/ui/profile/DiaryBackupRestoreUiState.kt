/*
 * Lists the stages of a diary backup restore shown by the UI, from preparing the source to the
 * restored result.
 */
package com.draritro.birdy.ui.profile

import android.net.Uri

import com.draritro.birdy.service.backup.DiaryBackupRestoreProgress
import com.draritro.birdy.service.backup.DiaryBackupSummary

sealed interface DiaryBackupRestoreUiState {
    data class Preparing(val progress: DiaryBackupRestoreProgress) : DiaryBackupRestoreUiState
    /**
     * Review pairs the source Uri with its summary, while Failed holds no detail.
     */
    data class Review(
        val source: Uri,
        val summary: DiaryBackupSummary,
    ) : DiaryBackupRestoreUiState
    data class Restoring(val progress: DiaryBackupRestoreProgress) : DiaryBackupRestoreUiState
    data class Restored(val summary: DiaryBackupSummary) : DiaryBackupRestoreUiState
    data object Failed : DiaryBackupRestoreUiState
}
