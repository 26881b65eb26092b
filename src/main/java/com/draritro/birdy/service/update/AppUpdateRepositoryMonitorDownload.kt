/*
 * Resumes monitoring the release using the download id held in saved state.
 */
package com.draritro.birdy.service.update

internal suspend fun AppUpdateRepository.monitorDownload(release: AppRelease) {
    monitor(saved.downloadId, release)
}
