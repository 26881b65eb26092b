/*
 * Models one entry in the detail view's navigation as either a single photo or a burst of photos,
 * each tied to its bird record. The shared getters give callers a display asset id, a count and a
 * photo list without branching on the variant.
 */
package com.draritro.birdy.ui.detail

import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.PhotoGroup

/**
 * 导航项目 - 单个照片或连拍组
 */
sealed class NavigationItem {
    abstract val bird: BirdWithPhotos
    
    data class Single(
        val photo: BirdPhoto,
        override val bird: BirdWithPhotos
    ) : NavigationItem()
    
    data class Burst(
        val group: PhotoGroup,
        val photos: List<BirdPhoto>,
        override val bird: BirdWithPhotos
    ) : NavigationItem()
    
    val representativeAssetId: String
        get() = when (this) {
            is Single -> photo.assetIdentifier
            is Burst -> photos.firstOrNull()?.assetIdentifier ?: ""
        }
    
    val photoCount: Int
        get() = when (this) {
            is Single -> 1
            is Burst -> photos.size
        }
    
    val isBurst: Boolean
        get() = this is Burst
    
    val sortedPhotos: List<BirdPhoto>
        get() = when (this) {
            is Single -> listOf(photo)
            is Burst -> photos
        }
}
