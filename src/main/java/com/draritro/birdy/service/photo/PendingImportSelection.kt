/*
 * Keeps a picked batch as URI strings, parsed into new Uri objects on each read, and reports
 * counts clamped to the number of items.
 */
package com.draritro.birdy.service.photo

import android.net.Uri

data class PendingImportSelection(
    val sessionId: String,
    val uriStrings: List<String>,
    val videoCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val completedCount: Int? = null,
) {
    val uris: List<Uri>
        get() = uriStrings.map { Uri.parse(it) }

    val itemCount: Int
        get() = uriStrings.size

    /**
     * 5 URIs with videoCount 7 give 5 videos and 0 images.
     */
    val videoItemCount: Int
        get() = videoCount.coerceIn(0, itemCount)

    val imageItemCount: Int
        get() = (itemCount - videoItemCount).coerceAtLeast(0)

    val progressCompletedCount: Int?
        get() = completedCount?.coerceIn(0, itemCount)

    /**
     * A non-null completedCount, even 0, marks the batch as active.
     */
    val isActiveBatch: Boolean
        get() = completedCount != null
}
