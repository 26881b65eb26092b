/*
 * Holds one media item's URI, identifiers and metadata; capture time and coordinates must be
 * passed, even as null, unlike the defaulted fields.
 */
package com.draritro.birdy.ui.import_

import android.net.Uri

data class SavedImportItem(
    val sourceId: String,
    val uri: Uri,
    val identifier: String,
    val contentHash: String?,
    val mimeType: String? = null,
    val mediaType: String = "photo",
    val duration: Double? = null,
    val localVideoFilename: String? = null,
    val capturedAt: Long?,
    val latitude: Double?,
    val longitude: Double?,
)
