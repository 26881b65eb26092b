/*
 * Describes one picked photo or video with its URI, optional hash and video details, and the
 * capture time in milliseconds and location that BurstGrouper reads.
 */
package com.draritro.birdy.service.photo

import android.net.Uri

data class ImportItem(
    val uri: Uri,
    val contentHash: String?,
    val mimeType: String? = null,
    val mediaType: String = "photo",
    val duration: Double? = null,
    val localVideoFilename: String? = null,
    val capturedAt: Long?,
    val latitude: Double?,
    val longitude: Double?,
    val sourceId: String = "",
    val assetIdentifier: String = ""
)
