/*
 * Groups day sections by the year and month of their date timestamps, read in the device's default
 * time zone, to build a newest-first year list and per-month lists.
 */
package com.draritro.birdy.ui.map

import com.draritro.birdy.ui.home.DaySection
import java.util.Calendar

internal object FootprintDateGrouping {

    fun availableYears(daySections: List<DaySection>): List<Int> =
        daySections
            .map { calendar(it.date).get(Calendar.YEAR) }
            .distinct()
            .sortedDescending()

    /**
     * Groups hold indices into daySections, not copies, so callers index back into the same list;
     * Calendar.MONTH is 0-based, so January 0 becomes month 1.
     */
    fun monthGroups(daySections: List<DaySection>, year: Int): List<FootprintMonthGroup> =
        daySections.indices
            .filter { calendar(daySections[it].date).get(Calendar.YEAR) == year }
            .groupBy { index -> calendar(daySections[index].date).get(Calendar.MONTH) + 1 }
            .map { (month, indices) ->
                FootprintMonthGroup(
                    year = year,
                    month = month,
                    indices = indices.sortedByDescending { daySections[it].date },
                )
            }
            .sortedByDescending { it.month }

    private fun calendar(timestamp: Long): Calendar =
        Calendar.getInstance().apply { timeInMillis = timestamp }
}
