/*
 * Records each non-null page index in shared state before passing it to the page-change callback,
 * and drops null emissions.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class PhotoCarouselPageCollector(
    private val onPageChanged: (Int) -> Unit,
    private val lastReportedPage: MutableIntState,
) : FlowCollector<Int?> {
  public override suspend fun emit(`value`: Int?) {
    if (`value` != null) {
      lastReportedPage.intValue = `value`
      onPageChanged(`value`)
    }
  }
}
