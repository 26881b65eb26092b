/*
 * Groups a month's day sections under a timestamp in epoch milliseconds.
 */
package com.draritro.birdy.ui.home

import com.draritro.birdy.util.DateFormatters
import java.util.Date
import java.util.Locale

/**
 * A month with its day sections.
 */
data class MonthSection(
    val date: Long,
    val days: List<DaySection>,
) {
    /**
     * Builds the month-and-year label from date, using the caller's locale or the default.
     */
    fun monthLabel(locale: Locale = Locale.getDefault()): String =
        DateFormatters.monthYearLabel(Date(date), locale)
}
