/*
 * Switches to the main dispatcher before showPreparingState writes Preparing, so progress
 * callbacks from any thread update Compose state on the main thread.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.runtime.MutableState

import com.draritro.birdy.service.backup.DiaryBackupRestoreProgress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportRestorePreparing(
    progress: DiaryBackupRestoreProgress,
    restoreState: MutableState<DiaryBackupRestoreUiState?>
) {
    withContext(Dispatchers.Main) {
        showPreparingState(progress, restoreState)
    }
}
