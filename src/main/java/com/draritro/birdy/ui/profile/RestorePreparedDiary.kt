/*
 * Runs a prepared diary restore and writes its outcome to restoreState: progress updates during
 * the run, then Restored with the summary, Failed on any other error, or null when cancelled. The
 * job handle is cleared before that final state is written.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.runtime.MutableState
import com.draritro.birdy.service.backup.DiaryBackupService
import com.draritro.birdy.service.backup.PreparedDiaryRestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun restorePreparedDiary(
    backupService: DiaryBackupService,
    prepared: PreparedDiaryRestore,
    viewModel: ProfileViewModel,
    restoreState: MutableState<DiaryBackupRestoreUiState?>,
    restoreJob: MutableState<Job?>,
) {
    val result = try {
        // The progress callback switches to the main dispatcher before it touches the Compose
        // state.
        val summary = backupService.restorePrepared(prepared) { progress ->
            withContext(Dispatchers.Main) { showRestoringProgress(progress, restoreState) }
        }
        // Stats reload only after a successful restore, before the Restored state is built.
        viewModel.loadStats()
        DiaryBackupRestoreUiState.Restored(summary)
    } catch (error: CancellationException) {
        null
    } catch (error: Throwable) {
        DiaryBackupRestoreUiState.Failed
    } finally {
        // Clear the in-flight job handle whether the restore succeeded,
        // was cancelled, or failed.
        restoreJob.value = null
    }
    restoreState.value = result
}
