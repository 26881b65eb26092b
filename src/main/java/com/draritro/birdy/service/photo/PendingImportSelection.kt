package com.draritro.birdy.service.photo

import android.net.Uri

data class PendingImportSelection(
    val sessionId: String,
    val uriStrings: List<String>,
    val videoCount: Int,
    val createdAt: Long,
    val completedCount: Int? = null
) {
    /**
     * Parses again on every access.
     */
    val uris: List<Uri>
        get() = uriStrings.map { Uri.parse(it) }

    val itemCount: Int
        get() = uriStrings.size

    /**
     * Any non-null completedCount marks an active batch, zero included.
     */
    val isActiveBatch: Boolean
        get() = completedCount != null
}
