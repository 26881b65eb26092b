/*
 * Describes one photo or video item within a photo group; photoGroupId and sortIndex have no
 * defaults, so every construction must supply them.
 */
package com.draritro.birdy.model

data class BirdPhoto(
    val id: Long = 0,
    val photoGroupId: Long,
    val assetIdentifier: String,
    val mimeType: String = "image/jpeg",
    val contentHash: String? = null,
    val capturedAt: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val mediaType: String = "photo",
    val duration: Double? = null,
    val localVideoFilename: String? = null,
    val sortIndex: Int
)
