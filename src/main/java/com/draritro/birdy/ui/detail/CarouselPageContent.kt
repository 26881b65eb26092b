/*
 * Renders one carousel page without touching a view model. Called with a page index inside a
 * PagerScope, it looks up that page's photo and passes page-specific flags to CarouselPage.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs

/** 轮播页面内容的 ViewModel 无关渲染。 */
internal class CarouselPageContent(
  private val visiblePhotos: List<VisiblePhoto>,
  private val currentIndex: Int,
  private val videoSession: VideoPlaybackSession?,
  private val hiddenAssetIdentifier: String,
  private val isSourceHidden: () -> Boolean,
  private val pagerState: PagerState,
  private val onPhotoTap: (Rect?) -> Unit,
) {
  @Composable
  public operator fun PagerScope.invoke(page: Int) {
    // An index past the list's end renders nothing instead of throwing.
    val visiblePhoto: VisiblePhoto = visiblePhotos.getOrNull(page) ?: return
    // Only the current page gets the video session. Full quality loads for the shown page and its
    // neighbours; with the pager on page 4, pages 3 to 5 load.
    CarouselPage(page=page, assetIdentifier=visiblePhoto.assetIdentifier, aspectRatio=visiblePhoto.aspectRatio,
        isVideo=visiblePhoto.localVideoFilename != null, videoSession=
        if (page == currentIndex) videoSession else null, isHidden={
          visiblePhoto.assetIdentifier == hiddenAssetIdentifier && isSourceHidden()
        }, shouldLoadFullQuality=abs(page - pagerState.currentPage) <= 1, onTap=onPhotoTap)
  }
}
