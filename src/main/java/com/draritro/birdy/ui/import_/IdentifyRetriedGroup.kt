/*
 * Runs identifySingle for one group under an identificationSemaphore permit; finally returns the
 * permit on success or exception.
 */
package com.draritro.birdy.ui.import_

private suspend fun ImportViewModel.identifyRetriedGroup(
    group: PendingBirdResult,
): PendingBirdResult {
    identificationSemaphore.acquire()
    try {
        return identifySingle(group)
    } finally {
        identificationSemaphore.release()
    }
}
