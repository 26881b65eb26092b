package com.draritro.birdy.service.backup

import java.io.File

internal suspend fun DiaryBackupService.deleteStaleMedia(
    previousImages: Set<String>,
    imageMap: Map<String, String>,
    previousVideos: Set<String>,
    videoMap: Map<String, String>,
    stagingRoot: File,
): Boolean {
    // Delete each previous media file that the restored maps no longer reference,
    // then remove the staging directory.
    val staleImages = previousImages - imageMap.values.toSet()
    // delete() results are ignored, so a stale file that cannot be removed does not affect the
    // return value.
    staleImages.forEach { photoFile(it).delete() }
    val staleVideos = previousVideos - videoMap.values.toSet()
    staleVideos.forEach { videoFile(it).delete() }
    // True only if the whole staging tree was removed.
    return stagingRoot.deleteRecursively()
}
