package com.draritro.birdy.ui.detail

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.draritro.birdy.ui.common.BirdyMediaImage
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

/**
 * Pages through the visible photos; the settled page is reported back as the current index, and a
 * tap hands the page's screen bounds to onOpenFullscreen.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PhotoCarousel(
    photos: List<VisiblePhoto>,
    videoSession: VideoPlaybackSession?,
    carouselGroups: List<ObservationCarouselGroup>,
    currentIndex: Int,
    visibleAssetIdentifier: String?,
    isFullscreenCovering: () -> Boolean,
    onCurrentIndexChanged: (Int) -> Unit,
    onOpenFullscreen: (Rect) -> Unit,
) {
    val pagerState = rememberPagerState(initialPage = currentIndex.coerceAtLeast(0)) { photos.size }
    val gestureStartPage = remember { mutableIntStateOf(pagerState.currentPage) }
    val lastReportedPage = remember { mutableIntStateOf(pagerState.currentPage) }
    // A selection made elsewhere (a thumbnail, a reload) moves the pager.
    LaunchedEffect(currentIndex) {
        if (currentIndex in photos.indices && currentIndex != pagerState.currentPage) pagerState.scrollToPage(currentIndex)
    }
    // A page already reported maps to null, so only a new settled page reaches the view model.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage.takeIf { it != lastReportedPage.intValue } }
            .collect(PhotoCarouselPageCollector(onCurrentIndexChanged, lastReportedPage))
    }
    VideoPlaybackEffect(videoSession, pagerState.isScrollInProgress)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .pointerInput(pagerState) { recordGestureStartPage(pagerState, gestureStartPage) }
                .testTag("record-photo-carousel"),
            flingBehavior = remember(pagerState) { GroupedMediaFlingBehavior(pagerState) { gestureStartPage.intValue } },
            key = { page -> photos.getOrNull(page)?.id ?: page },
        ) { page ->
            val content = CarouselPageContent(
                photos,
                currentIndex,
                videoSession,
                visibleAssetIdentifier.orEmpty(),
                isFullscreenCovering,
                pagerState,
            ) { bounds -> bounds?.let(onOpenFullscreen) }
            with(content) { invoke(page) }
        }
        // Position inside the observation group, e.g. "2 / 5"; hidden for a group of one.
        carouselPosition(carouselGroups, currentIndex)?.takeIf { it.itemCount > 1 }?.let { position ->
            Text(
                text = "${position.itemIndex + 1} / ${position.itemCount}",
                color = BirdyColors.secondaryText,
                style = BirdyType.sansCaption,
                modifier = Modifier.padding(top = 6.dp).testTag("record-carousel-position"),
            )
        }
    }
}

@Composable
internal fun CarouselPage(
    page: Int,
    assetIdentifier: String,
    aspectRatio: Float,
    isVideo: Boolean,
    videoSession: VideoPlaybackSession?,
    isHidden: () -> Boolean,
    shouldLoadFullQuality: Boolean,
    onTap: (Rect?) -> Unit,
) {
    // Screen-space bounds, the space FullscreenPhotoScreen animates from.
    var bounds by remember { mutableStateOf<Rect?>(null) }
    Box(Modifier.fillMaxSize().padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .aspectRatio(aspectRatio, matchHeightConstraintsFirst = true)
                .onGloballyPositioned { bounds = Rect(it.localToScreen(Offset.Zero), it.size.toSize()) }
                // Hidden while the fullscreen copy covers it, so the photo never shows twice.
                .graphicsLayer { alpha = if (isHidden()) 0f else 1f }
                .clickable { onTap(bounds) }
                .testTag("record-carousel-page-$page"),
            contentAlignment = Alignment.Center,
        ) {
            BirdyMediaImage(
                identifier = assetIdentifier,
                modifier = Modifier.fillMaxSize(),
                cornerRadius = 16.dp,
                maxPixelSize = if (shouldLoadFullQuality) 1200 else 400,
            )
            if (videoSession != null) {
                VideoTexture(videoSession, Modifier.fillMaxSize())
            } else if (isVideo) {
                Icon(Icons.Rounded.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp))
            }
        }
    }
}
