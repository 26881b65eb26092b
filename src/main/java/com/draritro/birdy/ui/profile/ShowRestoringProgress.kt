/*
 * Switches the restore UI state to Restoring with the given progress, replacing whatever state it
 * held.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.runtime.MutableState
import com.draritro.birdy.service.backup.DiaryBackupRestoreProgress

internal fun showRestoringProgress(
    progress: DiaryBackupRestoreProgress,
    restoreUiState: MutableState<DiaryBackupRestoreUiState?>,
) {
    restoreUiState.value = DiaryBackupRestoreUiState.Restoring(progress = progress)
}
