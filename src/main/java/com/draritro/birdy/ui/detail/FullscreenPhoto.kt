/*
 * Media item for fullscreen viewing, with an optional local video filename.
 */
package com.draritro.birdy.ui.detail

data class FullscreenPhoto(
    val id: String,
    val assetIdentifier: String,
    val mediaType: String,
    val localVideoFilename: String?
)
