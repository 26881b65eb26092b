package com.draritro.birdy.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Draws one day card per index. The paging check compares against month.days, so items should hold
 * that month's days.
 */
class DaySectionItem(
    private val items: List<DaySection>,
    private val month: MonthSection,
    private val viewModel: HomeViewModel,
    private val locale: Locale,
    private val onOpenDayDetail: (Long) -> Unit,
    private val monthSections: State<List<MonthSection>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // last() below throws if monthSections or month.days is empty.
        val section = items[index]
        // Reaching the last day of the last month loads the next page
        if (month == monthSections.value.last() && section == month.days.last()) {
            // Keyed on the date, so the load runs once per trigger day rather than on every
            // recomposition.
            LaunchedEffect(section.date) { viewModel.loadNextPage() }
        }
        DateCard(
            section = section,
            locale = locale,
            onOpenDayDetail = { onOpenDayDetail(section.date) },
        )
        Spacer(Modifier.height(8.dp))
    }
}
