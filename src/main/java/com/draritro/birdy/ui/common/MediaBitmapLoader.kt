/*
 * A suspending bitmap source that BirdyMediaImage uses instead of the image cache.
 */
package com.draritro.birdy.ui.common

import android.graphics.Bitmap

interface MediaBitmapLoader {
    suspend fun load(identifier: String, maxPixelSize: Int): Bitmap?
}
