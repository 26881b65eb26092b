/*
 * Wipes account data kept on this device through one suspend call. It deletes the repository's
 * records first, then the local media, then clears the image cache.
 */
package com.draritro.birdy.service.account

import android.content.Context
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.service.photo.ImageCache
import com.draritro.birdy.service.photo.PhotoImportService

class AppLocalAccountDataEraser(
    context: Context,
    private val repository: BirdRepository,
    private val imageCache: ImageCache,
) : LocalAccountDataEraser {
    /**
     * Only the application context reaches the import service, and the passed context is not kept
     * as a field.
     */
    private val photoImportService = PhotoImportService(context.applicationContext)

    override suspend fun eraseDiaryAndMedia() {
        // An exception from any step stops the later steps, so media and cache stay if the records
        // fail to delete.
        repository.deleteAllForAccountDeletion()
        photoImportService.deleteAllLocalMedia()
        imageCache.clearAll()
    }
}
