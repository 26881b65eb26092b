/*
 * Data for one visible photo or video item, with a 4:3 aspect ratio used when none is given.
 */
package com.draritro.birdy.ui.detail

data class VisiblePhoto(
    val id: String,
    val birdId: Long,
    val photoId: Long,
    val assetIdentifier: String,
    val mediaType: String,
    val localVideoFilename: String?,
    val navigationItemIndex: Int,
    val aspectRatio: Float = 4f / 3f,
)
