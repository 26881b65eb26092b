/*
 * Draws a horizontal row of overlapping circular photo thumbnails, capped at maxSlots circles,
 * with a "+N" circle standing in for any photos that do not fit. thumbnailStackLayout splits the
 * photo count into shown and hidden parts. The composable sizes its Box from that split and moves
 * each circle right by size minus overlap. Earlier circles get a higher zIndex, so they draw on
 * top. FramedCircle draws the same white-ringed circle behind both the photos and the counter.
 */
package com.draritro.birdy.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

// When the photos don't fit, the last slot is kept for the "+N" counter.
fun thumbnailStackLayout(
    totalPhotoCount: Int,
    maxSlots: Int
): ThumbnailStackLayout {
    // A non-positive maxSlots throws IllegalArgumentException, because no slot would be left for
    // photos or the counter.
    require(maxSlots > 0)
    // A negative count is treated as zero, which gives an empty stack.
    val total = totalPhotoCount.coerceAtLeast(0)
    // With 7 photos and maxSlots 4, 3 photos show and 4 are hidden; with exactly 4 photos, all 4
    // show and nothing is hidden.
    val visible = if (total > maxSlots) maxSlots - 1 else total
    return ThumbnailStackLayout(
        visiblePhotoCount = visible,
        hiddenPhotoCount = total - visible
    )
}

@Composable
fun OverlappingPhotoThumbnails(
    assetIdentifiers: List<String>,
    size: Dp,
    maxSlots: Int,
    overlap: Dp,
    modifier: Modifier = Modifier,
    borderWidth: Dp = 3.dp
) {
    val layout = thumbnailStackLayout(assetIdentifiers.size, maxSlots)
    // The counter takes a slot of its own only when something is hidden, so visibleSlots never
    // exceeds maxSlots.
    val visibleSlots = layout.visiblePhotoCount + if (layout.hiddenPhotoCount > 0) 1 else 0
    // With size 40 and overlap 12, step is 28, so three slots need a width of 40 + 28 * 2 = 96.
    val step = size - overlap
    Box(
        modifier = modifier.size(
            width = if (visibleSlots == 0) 0.dp else size + step * (visibleSlots - 1),
            height = size
        )
    ) {
        // zIndex falls as index rises, so each thumbnail draws over the left edge of the next one.
        assetIdentifiers.take(layout.visiblePhotoCount).forEachIndexed { index, assetId ->
            FramedCircle(
                modifier = Modifier
                    .padding(start = step * index)
                    .zIndex((visibleSlots - index).toFloat()),
                size = size,
                borderWidth = borderWidth
            ) {
                // The border is subtracted from both sides so the photo fits inside FramedCircle's
                // padding.
                PhotoThumbnail(
                    identifier = assetId,
                    size = size - borderWidth * 2,
                    cornerRadius = size / 2,
                )
            }
        }

        // The counter sits at the slot after the last photo and gets the lowest zIndex, which
        // places it beneath its left neighbour.
        if (layout.hiddenPhotoCount > 0) {
            FramedCircle(
                modifier = Modifier
                    .padding(start = step * layout.visiblePhotoCount)
                    .zIndex((visibleSlots - layout.visiblePhotoCount).toFloat()),
                size = size,
                borderWidth = borderWidth
            ) {
                Box(
                    modifier = Modifier
                        .size(size - borderWidth * 2)
                        .clip(CircleShape)
                        .background(BirdyColors.recognitionWash),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "+${layout.hiddenPhotoCount}",
                        color = BirdyColors.secondaryText,
                        style = BirdyType.sansCaption.copy(fontSize = 10.sp)
                    )
                }
            }
        }
    }
}

@Composable
private fun FramedCircle(
    modifier: Modifier,
    size: Dp,
    borderWidth: Dp,
    content: @Composable () -> Unit
) {
    // Clipping first and then filling white before padding leaves a white ring of width
    // borderWidth around the content.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.White)
            .padding(borderWidth),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}
