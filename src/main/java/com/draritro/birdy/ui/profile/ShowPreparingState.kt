/*
 * Replaces the restore state with Preparing carrying the given progress; reportRestorePreparing
 * calls it on the main dispatcher.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.runtime.MutableState

import com.draritro.birdy.service.backup.DiaryBackupRestoreProgress

internal fun showPreparingState(
    progress: DiaryBackupRestoreProgress,
    restoreState: MutableState<DiaryBackupRestoreUiState?>
) {
    restoreState.value = DiaryBackupRestoreUiState.Preparing(progress)
}
