/*
 * Cleanup result for a Compose DisposableEffect: on disposal it cancels any running restore job
 * and asks the backup service to discard any prepared restore.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.draritro.birdy.service.backup.DiaryBackupService
import com.draritro.birdy.service.backup.PreparedDiaryRestore

import kotlinx.coroutines.Job

internal class RestoreDisposableEffect(
    private val backupService: DiaryBackupService,
    private val latestRestoreJob: State<Job?>,
    private val latestPreparedRestore: State<PreparedDiaryRestore?>
) : DisposableEffectResult {
    /**
     * Values are read from the State holders when dispose runs, not when the effect was created.
     */
    override fun dispose() {
        latestRestoreJob.value?.cancel()
        latestPreparedRestore.value?.let(backupService::discardPreparedRestore)
    }
}
