package com.draritro.birdy.service.backup

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun DiaryBackupService.cleanupPromotedMedia(
    databaseCommitted: Ref.BooleanRef,
    promotedImages: List<String>,
    promotedVideos: List<String>,
    stagingRoot: File,
): Boolean {
    // Promoted media files are removed only when the database commit did not happen.
    if (!databaseCommitted.element) {
        // Once the commit happened, promoted files are kept and only staging is removed.
        promotedImages.forEach { photoFile(it).delete() }
        promotedVideos.forEach { videoFile(it).delete() }
    }
    // Runs on both paths; the result reflects only staging removal.
    return stagingRoot.deleteRecursively()
}
