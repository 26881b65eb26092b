/*
 * Lets callers fetch an image's aspect ratio from ImageCache by calling the loader like a
 * function.
 */
package com.draritro.birdy.ui.detail

import com.draritro.birdy.service.photo.ImageCache

private class MediaRatioLoader(private val imageCache: ImageCache) {
    /**
     * Suspends until the cache's lookup finishes and passes its nullable result through unchanged.
     */
    suspend operator fun invoke(filePath: String): Float? =
        imageCache.loadAspectRatio(filePath)
}
