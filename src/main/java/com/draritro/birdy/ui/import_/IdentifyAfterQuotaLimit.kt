/*
 * Identifies one pending group while holding an identificationSemaphore permit, released in
 * finally even when identifySingle throws.
 */
package com.draritro.birdy.ui.import_

private suspend fun ImportViewModel.identifyAfterQuotaLimit(
    group: PendingBirdResult,
): PendingBirdResult {
    identificationSemaphore.acquire()
    try {
        return identifySingle(group)
    } finally {
        identificationSemaphore.release()
    }
}
