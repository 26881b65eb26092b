/*
 * Copies an already packed backup archive to the user-chosen destination and records the outcome
 * in the export state. The state becomes Saved with the archive summary, or Failed with a message.
 */
package com.draritro.birdy.ui.profile

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.draritro.birdy.R
import com.draritro.birdy.service.backup.DiaryBackupService

import java.util.concurrent.CancellationException

internal suspend fun saveBackupArchive(
    backupService: DiaryBackupService,
    ready: DiaryBackupExportUiState.Ready,
    destination: Uri,
    context: Context,
    backupExportState: MutableState<DiaryBackupExportUiState?>
) {
    try {
        // Saved is set only after copyTo returns; a cancel is passed on, any other throw leads to
        // Failed instead.
        backupService.copyTo(ready.archive, destination)
        backupExportState.value = DiaryBackupExportUiState.Saved(
            summary = ready.archive.summary
        )
    } catch (cause: CancellationException) {
        // Rethrowing keeps coroutine cancellation propagating; without this catch the Throwable
        // branch would turn a cancel into Failed.
        throw cause
    } catch (cause: Throwable) {
        // Uses the exception's localized message when it has one, otherwise the generic
        // export-failed string.
        val message = cause.localizedMessage ?: context.getString(R.string.backup_export_failed)
        backupExportState.value = DiaryBackupExportUiState.Failed(message)
    }
}
