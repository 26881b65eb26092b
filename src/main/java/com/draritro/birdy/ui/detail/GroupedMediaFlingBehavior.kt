/*
 * Snaps a media pager to at most one page away from the page where the gesture began, instead of
 * letting a fling travel freely. The target comes from mediaGestureTarget, and the remaining
 * distance is animated over a fixed 280 ms tween. gestureStartPage is read each time a fling is
 * performed.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.pager.PagerState
import kotlin.math.abs
import kotlin.math.sign

@OptIn(ExperimentalFoundationApi::class)
internal class GroupedMediaFlingBehavior(
    private val state: PagerState,
    private val gestureStartPage: () -> Int
) : TargetedFlingBehavior {
    override suspend fun ScrollScope.performFling(
        initialVelocity: Float,
        onRemainingDistanceUpdated: (Float) -> Unit
    ): Float {
        val pageDistancePx = (state.layoutInfo.pageSize + state.layoutInfo.pageSpacing).toFloat()
        // With no measured page size or no pages, there is nothing to snap to, so all of the
        // velocity is handed back unconsumed.
        if (pageDistancePx <= 0f || state.pageCount == 0) return initialVelocity

        val currentPosition = state.currentPage + state.currentPageOffsetFraction
        val targetPage = mediaGestureTarget(
            start = gestureStartPage(),
            position = currentPosition,
            pagesPerSecond = initialVelocity / pageDistancePx,
            pageCount = state.pageCount
        )
        // Example: start page 2, position 2.3, 1000 px per page. The offset 0.3 is at least 0.2,
        // so the target is 3 and 700 px remain.
        val targetDistancePx = (targetPage - currentPosition) * pageDistancePx

        var applied = 0f
        onRemainingDistanceUpdated(targetDistancePx)
        animate(0f, targetDistancePx, 0f, tween(durationMillis = 280)) { value, _ ->
            applied += scrollBy(value - applied)
            onRemainingDistanceUpdated(targetDistancePx - applied)
        }
        onRemainingDistanceUpdated(0f)
        // Velocity is returned as unconsumed only when there was nothing to move.
        return if (abs(targetDistancePx) < 0.5f) initialVelocity else 0f
    }
}

/**
 * Moves at most one page away from [start]: a drag of at least a fifth of a page decides the
 * direction, otherwise a fling of at least one page per second does.
 */
fun mediaGestureTarget(start: Int, position: Float, pagesPerSecond: Float, pageCount: Int): Int {
    val offset = position - start
    val step = when {
        abs(offset) >= 0.2f -> sign(offset).toInt()
        abs(pagesPerSecond) >= 1f -> sign(pagesPerSecond).toInt()
        else -> 0
    }
    // A pageCount of zero clamps the result to page 0.
    return (start + step).coerceIn(0, (pageCount - 1).coerceAtLeast(0))
}
