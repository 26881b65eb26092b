/*
 * Draws one entry of a lazy thumbnail strip of photos. ThumbnailBarItem holds the navigation list,
 * a lookup from list position to photo index, the current photo index, the set of expanded burst
 * group ids and two tap callbacks; invoking it with a list position picks how that entry is drawn.
 * A single photo becomes one round thumbnail, and a burst is either a stacked thumbnail with a
 * count badge or, when expanded, a tinted row with one thumbnail per photo. All thumbnails go
 * through ThumbnailItem, and taps report either a photo index to onPhotoTap or the burst to
 * onBurstToggle.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.birdy.ui.common.PhotoThumbnail
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyDimens
import com.draritro.birdy.ui.theme.BirdyType

/**
 * visiblePhotoIndex maps a list position to the photo index of that entry's first photo; the
 * caller owns expandedGroupIds and changes it through onBurstToggle, since this class only reads
 * the set.
 */
class ThumbnailBarItem(
    private val items: List<NavigationItem>,
    private val visiblePhotoIndex: (Int) -> Int?,
    private val currentPhotoIndex: Int,
    private val onPhotoTap: (Int) -> Unit,
    private val expandedGroupIds: Set<Long>,
    private val onBurstToggle: (NavigationItem) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        when (val item = items[i]) {
            is NavigationItem.Single -> {
                // A null index falls back to 0, so such an entry is marked current whenever photo
                // 0 is current.
                val actual = visiblePhotoIndex(i) ?: 0
                // remember keyed on onPhotoTap and actual keeps the same tap lambda across
                // recompositions until either key changes.
                ThumbnailItem(
                    assetIdentifier = item.photo.assetIdentifier,
                    isVideo = item.photo.localVideoFilename != null,
                    isCurrent = currentPhotoIndex == actual,
                    onTap = remember(onPhotoTap, actual) { { onPhotoTap(actual) } }
                )
            }
            is NavigationItem.Burst -> {
                val isExpanded = item.group.id in expandedGroupIds

                if (isExpanded) {
                    // The corner radius is half the thumbnail size plus 4dp, so the row's rounded
                    // ends wrap the circular thumbnails inside its padding.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(BirdyDimens.thumbSize / 2 + 4.dp))
                            .background(BirdyColors.accent.copy(alpha = 0.1f))
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Photo indices in an expanded burst are taken as consecutive from the
                        // base index: base 10 with three photos gives 10, 11 and 12.
                        item.photos.forEachIndexed { subIdx, photo ->
                            val actualPhotoIndex = (visiblePhotoIndex(i) ?: 0) + subIdx
                            val isCurrent = currentPhotoIndex == actualPhotoIndex
                            ThumbnailItem(
                                assetIdentifier = photo.assetIdentifier,
                                isVideo = photo.localVideoFilename != null,
                                isCurrent = isCurrent,
                                // Tapping the current photo collapses the burst; any other photo is selected.
                                onTap = remember(isCurrent, onBurstToggle, item, onPhotoTap, actualPhotoIndex) {
                                    {
                                        if (isCurrent) {
                                            onBurstToggle(item)
                                        } else {
                                            onPhotoTap(actualPhotoIndex)
                                        }
                                    }
                                }
                            )
                        }
                    }
                } else {
                    // A collapsed burst uses only its base index, so with base 10 and current
                    // photo 11 it is not marked current, and tapping it moves to photo 10 rather
                    // than expanding.
                    val actualPhotoIndex = visiblePhotoIndex(i) ?: 0
                    val isCurrent = currentPhotoIndex == actualPhotoIndex
                    Box(contentAlignment = Alignment.TopStart) {
                        // Stacked placeholders hint at the number of photos in the burst.
                        if (item.photos.size >= 3) {
                            // Each placeholder is a full-size grey circle shifted up and right;
                            // with three or more photos both are drawn, this 6dp one first so it
                            // sits furthest behind.
                            Box(
                                modifier = Modifier
                                    .size(BirdyDimens.thumbSize)
                                    .offset(x = 6.dp, y = (-6).dp)
                                    .clip(CircleShape)
                                    .background(BirdyColors.secondaryText.copy(alpha = 0.15f))
                            )
                        }
                        // With exactly two photos, only this 3dp placeholder appears; a one-photo
                        // burst shows just the thumbnail and badge.
                        if (item.photos.size >= 2) {
                            Box(
                                modifier = Modifier
                                    .size(BirdyDimens.thumbSize)
                                    .offset(x = 3.dp, y = (-3).dp)
                                    .clip(CircleShape)
                                    .background(BirdyColors.secondaryText.copy(alpha = 0.15f))
                            )
                        }

                        // The image is the burst's representative asset, while the video mark
                        // follows the first photo in the list.
                        ThumbnailItem(
                            assetIdentifier = item.representativeAssetId,
                            isVideo = item.photos.firstOrNull()?.localVideoFilename != null,
                            isCurrent = isCurrent,
                            // Tapping the current burst expands it; otherwise it becomes the current photo.
                            onTap = remember(isCurrent, onBurstToggle, item, onPhotoTap, actualPhotoIndex) {
                                {
                                    if (isCurrent) {
                                        onBurstToggle(item)
                                    } else {
                                        onPhotoTap(actualPhotoIndex)
                                    }
                                }
                            }
                        )

                        // Drawn last so it overlays the thumbnail, the badge is pinned to the
                        // top-end corner and nudged outward by 4dp.
                        Text(
                            text = "${item.photos.size}",
                            style = BirdyType.sansCaption.copy(fontSize = 9.sp),
                            color = Color.White,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 4.dp, y = (-4).dp)
                                .background(BirdyColors.accent, CircleShape)
                                .padding(horizontal = 4.dp, vertical = 1.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * One round thumbnail; the current one gets an accent ring, and a video a play mark.
 */
@Composable
internal fun ThumbnailItem(
    assetIdentifier: String,
    isVideo: Boolean,
    isCurrent: Boolean,
    onTap: () -> Unit,
) {
    // Clipping comes before clickable so the touch ripple stays inside the circle; the border is
    // added only for the current thumbnail, and the test tag embeds the asset identifier so each
    // thumbnail can be found on its own.
    Box(
        modifier = Modifier
            .size(BirdyDimens.thumbSize)
            .clip(CircleShape)
            .then(if (isCurrent) Modifier.border(2.dp, BirdyColors.accent, CircleShape) else Modifier)
            .clickable(onClick = onTap)
            .testTag("record-thumbnail-$assetIdentifier"),
        contentAlignment = Alignment.Center,
    ) {
        // A corner radius of half the size makes the image itself round, matching the circular
        // clip.
        PhotoThumbnail(identifier = assetIdentifier, size = BirdyDimens.thumbSize, cornerRadius = BirdyDimens.thumbSize / 2)
        // The play icon is drawn after the image so it overlays it at the centre; a null
        // contentDescription gives it no separate accessibility label.
        if (isVideo) Icon(Icons.Rounded.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
    }
}
