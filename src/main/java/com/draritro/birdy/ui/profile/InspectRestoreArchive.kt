/*
 * Prepares a chosen restore archive for review. The backup service inspects the archive while each
 * progress update goes to the UI state. On success, the prepared restore is stored and the restore
 * state moves to Review with the archive summary. On any failure, the state is cleared.
 */
package com.draritro.birdy.ui.profile

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.draritro.birdy.R
import com.draritro.birdy.service.backup.DiaryBackupService
import com.draritro.birdy.service.backup.PreparedDiaryRestore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

internal suspend fun inspectRestoreArchive(
    backupService: DiaryBackupService,
    source: Uri,
    context: Context,
    restoreState: MutableState<DiaryBackupRestoreUiState?>,
    preparedRestore: MutableState<PreparedDiaryRestore?>,
    restoreInspectionError: MutableState<String?>,
    restoreJob: MutableState<Job?>
) {
    try {
        // Each progress callback goes through reportRestorePreparing, which switches to the main
        // dispatcher before setting Preparing.
        preparedRestore.value = backupService.prepareRestore(source) { progress ->
            reportRestorePreparing(progress, restoreState)
        }
        // The non-null assertion holds because the line above has just assigned the prepared
        // result.
        restoreState.value = DiaryBackupRestoreUiState.Review(
            source = source,
            summary = preparedRestore.value!!.summary
        )
    } catch (_: CancellationException) {
        // Cancellation only clears the state; other failures also report an invalid archive.
        restoreState.value = null
    } catch (_: Throwable) {
        restoreState.value = null
        restoreInspectionError.value = context.getString(R.string.backup_invalid_archive_message)
    } finally {
        // Runs after success, cancellation and failure alike, so the stored job reference is
        // always cleared when inspection ends.
        restoreJob.value = null
    }
}
