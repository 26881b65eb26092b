/*
 * Identifies one row while holding an identification permit, after first publishing it as in
 * progress with its quota cleared.
 */
package com.draritro.birdy.ui.import_

import kotlinx.coroutines.sync.withPermit

/**
 * 在识别信号量内将该行标记为 IDENTIFYING（清除 quota）并立即写回，然后进行识别。
 */
internal suspend fun ImportViewModel.identifyIndividuallyRow(row: PendingBirdResult): PendingBirdResult {
    identificationSemaphore.withPermit {
        val identifying = row.copy(
            quota = null,
            status = ImportRowStatus.IDENTIFYING,
            attemptState = IdentificationAttemptState.IN_PROGRESS,
        )
        // Stored before identifySingle runs, so the row list already holds the in-progress state
        // during the call.
        updateResult(row.id) { identifying }
        // Returning from inside withPermit releases the permit.
        return identifySingle(identifying)
    }
}
