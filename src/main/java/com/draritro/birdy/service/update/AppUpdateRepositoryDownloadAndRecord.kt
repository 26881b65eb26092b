/*
 * Starts the release download, then saves its id and the encoded release together before returning
 * that id.
 */
package com.draritro.birdy.service.update

internal suspend fun AppUpdateRepository.downloadAndRecord(
    release: AppRelease,
): Long {
    val id = downloads.enqueue(release)
    saved = saved.copy(
        downloadRelease = AppUpdateJson.encode(UpdateResponse(status = UpdateStatus.AVAILABLE, release = release)),
        downloadId = id,
    )
    persist()
    return id
}
