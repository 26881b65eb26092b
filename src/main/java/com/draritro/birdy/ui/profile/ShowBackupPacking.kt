/*
 * Replaces the export state with Packing holding the given progress, so the UI shows each packing
 * update.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.runtime.MutableState

import com.draritro.birdy.service.backup.DiaryBackupProgress

internal fun showBackupPacking(
    progress: DiaryBackupProgress,
    backupExportState: MutableState<DiaryBackupExportUiState?>
) {
    backupExportState.value = DiaryBackupExportUiState.Packing(progress)
}
