/*
 * Draws one page of a membership hero pager, stacked back to front: the media, a gradient scrim,
 * the brand label, the page's own eyebrow, title and detail text, and a row of tappable page
 * indicators. The class holds the page list, an optional preview page, the shared PagerState and a
 * coroutine scope. Content runs inside a PagerScope for each page index. Tapping an indicator
 * launches scrollToPage in that scope, which moves the shared PagerState; every page reads that
 * state to choose its active media and its highlighted bar.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * pagerState is shared by all pages, so every page's indicator row shows the same current page. A
 * non-null previewPage turns off active media on every page.
 */
internal class MembershipHeroPageContent(
    private val pages: List<MembershipHeroPage>,
    private val previewPage: Int?,
    private val pagerState: PagerState,
    private val scope: CoroutineScope
) {
    /**
     * index is used directly as pages[index] and is not checked, so it must lie in 0 until
     * pages.size.
     */
    @Composable
    fun PagerScope.Content(index: Int) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The media is only active when previewPage is null and the pager rests on this index.
            // For example, with previewPage = null and currentPage = 2, only page 2 gets isActive
            // = true. Any non-null previewPage makes it false for all pages.
            MembershipHeroMedia(
                page = pages[index],
                isActive = previewPage == null && pagerState.currentPage == index,
            )
            // The scrim is 16% black at the top, clear from 46% of the height, and 78% black at
            // the bottom. This gives contrast behind the brand label and behind the lower text
            // block.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = 0.16f),
                            0.46f to Color.Transparent,
                            1f to Color.Black.copy(alpha = 0.78f),
                        )
                    )
            )
            // SpaceBetween pins the brand label to the top and the text-and-indicator block to the
            // bottom of the area inside the 20dp padding.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(id = R.string.membership_brand_pro),
                    color = BirdyColors.liferGoldLight,
                    style = BirdyType.eyebrow,
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = pages[index].eyebrow,
                        color = Color.White.copy(alpha = 0.74f),
                        style = BirdyType.eyebrow,
                    )
                    Text(
                        text = stringResource(id = pages[index].titleRes),
                        modifier = Modifier.padding(top = 5.dp),
                        color = Color.White,
                        style = BirdyType.display
                    )
                    // The detail text is limited to one line with an ellipsis, so long text cannot
                    // grow the block and push the indicators down.
                    Text(
                        text = pages[index].detail,
                        modifier = Modifier.padding(top = 6.dp),
                        color = Color.White.copy(alpha = 0.76f),
                        style = BirdyType.sansMeta.copy(
                            fontStyle = FontStyle.Italic
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each page gets one bar, and equal weights split the row's width. For
                        // example, 3 pages give three equal bars with two 8dp gaps. The bar whose
                        // index matches currentPage is gold, and the others are 35% white.
                        pages.forEachIndexed { pageIndex, _ ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(4.dp)
                                    .background(
                                        color = if (pagerState.currentPage == pageIndex) {
                                            BirdyColors.liferGoldLight
                                        } else {
                                            Color.White.copy(alpha = 0.35f)
                                        },
                                        shape = CircleShape
                                    )
                                    .clickable {
                                        // The clickable callback is not a suspend context, so the
                                        // animated scroll is launched in the supplied scope.
                                        scope.launch {
                                            scrollToPage(
                                                pagerState = pagerState,
                                                targetPage = pageIndex
                                            )
                                        }
                                    }
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Animates the hero pager to the page of the tapped indicator. */
private suspend fun scrollToPage(pagerState: PagerState, targetPage: Int) {
    // animateScrollToPage suspends until the animation finishes or is cancelled.
    pagerState.animateScrollToPage(targetPage)
}
