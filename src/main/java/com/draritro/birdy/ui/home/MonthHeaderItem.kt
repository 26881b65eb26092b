package com.draritro.birdy.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.Locale

internal class MonthHeaderItem(
    private val section: MonthSection,
    private val locale: Locale,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The label is formatted on each composition, so it follows the locale passed in.
        MonthHeader(label = section.monthLabel(locale))
    }
}
