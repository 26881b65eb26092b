/*
 * Pointer-input helper for the photo pager that watches gestures without consuming them, so paging
 * still works.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

// Remembers the page that was shown when each gesture started.
internal suspend fun PointerInputScope.recordGestureStartPage(
  pagerState: PagerState,
  gestureStartPage: MutableIntState,
) {
  awaitEachGesture {
    // The Initial pass sees the down before the pager handles it, so the page is read before any
    // swipe moves it.
    awaitFirstDown(false, PointerEventPass.Initial)
    gestureStartPage.intValue = pagerState.currentPage
    waitForUpOrCancellation(PointerEventPass.Initial)
  }
}
