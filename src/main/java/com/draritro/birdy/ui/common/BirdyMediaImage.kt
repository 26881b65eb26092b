/*
 * Shows a bitmap for a media identifier in a rounded box with the card background color. The
 * bitmap comes from either a loader provided through LocalMediaBitmapLoader or the app-wide image
 * cache. In cache mode, a cached preview is shown at once and is replaced when the full load
 * finishes. After a successful load, the image's width-to-height ratio is reported through
 * onIntrinsicAspectRatio.
 */
package com.draritro.birdy.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.ui.theme.BirdyColors

/**
 * A null default means the image cache is used; providing a loader bypasses the cache entirely,
 * including the initial preview.
 */
val LocalMediaBitmapLoader = staticCompositionLocalOf<MediaBitmapLoader?> { null }

@Composable
fun BirdyMediaImage(
    identifier: String,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 12.dp,
    maxPixelSize: Int = 1200,
    contentScale: ContentScale = ContentScale.Crop,
    testTag: String = "birdy-media-loaded",
    onIntrinsicAspectRatio: ((Float) -> Unit)? = null,
    colorFilter: ColorFilter? = null
) {
    val imageCache = BirdyApp.instance.imageCache
    val bitmapLoader = LocalMediaBitmapLoader.current
    // Without a custom loader, start from the cached preview while the full bitmap loads
    val bitmap = remember(identifier, maxPixelSize, bitmapLoader) {
        mutableStateOf<android.graphics.Bitmap?>(
            if (bitmapLoader == null) imageCache.getPreview(identifier, maxPixelSize) else null
        )
    }

    // The keys match the remember keys above, so a new identifier, size or loader resets the shown
    // bitmap and restarts the load, cancelling the earlier one.
    LaunchedEffect(identifier, maxPixelSize, bitmapLoader) {
        val loadedBitmap = if (bitmapLoader == null) {
            imageCache.loadBitmap(identifier, maxPixelSize)
        } else {
            bitmapLoader.load(identifier, maxPixelSize)
        }
        // A null result keeps the preview (or empty box) instead of clearing it.
        if (loadedBitmap != null) {
            bitmap.value = loadedBitmap
        }
        // Zero sizes are skipped to avoid dividing by zero; for example, a 1200x800 bitmap reports
        // 1.5.
        if (loadedBitmap != null && loadedBitmap.width > 0 && loadedBitmap.height > 0) {
            onIntrinsicAspectRatio?.invoke(loadedBitmap.width.toFloat() / loadedBitmap.height.toFloat())
        }
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(BirdyColors.cardBackground)
            .then(if (bitmap.value != null) Modifier.testTag(testTag) else Modifier)
    ) {
        // With no bitmap, only the clipped background color is drawn.
        bitmap.value?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
                colorFilter = colorFilter
            )
        }
    }
}
