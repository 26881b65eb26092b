/*
 * Holds two counts, visible and hidden photos, compared by value.
 */
package com.draritro.birdy.ui.common

data class ThumbnailStackLayout(
    val visiblePhotoCount: Int,
    val hiddenPhotoCount: Int,
)
