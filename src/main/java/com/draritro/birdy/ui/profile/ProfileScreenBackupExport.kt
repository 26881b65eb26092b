/*
 * Creates a diary backup archive, writing packing progress into the shared export state and ending
 * with Ready or Failed. The caller's job holder is cleared on every exit.
 */
package com.draritro.birdy.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.draritro.birdy.R
import com.draritro.birdy.service.backup.DiaryBackupService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun runBackupExport(
    backupService: DiaryBackupService,
    context: Context,
    backupExportState: MutableState<DiaryBackupExportUiState?>,
    backupExportJob: MutableState<Job?>
) {
    try {
        // Progress updates switch to the main dispatcher before they write Compose state.
        val archive = backupService.createArchive { progress ->
            withContext(Dispatchers.Main) {
                showBackupPacking(progress, backupExportState)
            }
        }
        backupExportState.value = DiaryBackupExportUiState.Ready(archive)
    } catch (cancellationException: CancellationException) {
        // A cancelled export ends quietly without reporting a failure.
    } catch (throwable: Throwable) {
        // If the error has no localized message, a generic string resource is shown instead.
        backupExportState.value = DiaryBackupExportUiState.Failed(
            throwable.localizedMessage ?: context.getString(R.string.backup_export_failed)
        )
    } finally {
        // Runs after success, failure and cancellation alike, so no finished job stays stored.
        backupExportJob.value = null
    }
}
