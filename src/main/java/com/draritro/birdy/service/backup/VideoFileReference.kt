/*
 * Wraps PhotoImportService as a (String) -> File function, returning whatever videoFile gives for
 * each path.
 */
package com.draritro.birdy.service.backup

import com.draritro.birdy.service.photo.PhotoImportService
import java.io.File

internal class VideoFileReference(
    private val service: PhotoImportService
) : (String) -> File {
    override fun invoke(path: String): File {
        return service.videoFile(path)
    }
}
