/*
 * Holds one month's day-section indices with a combined year-month id.
 */
package com.draritro.birdy.ui.map

internal data class FootprintMonthGroup(
    val year: Int,
    val month: Int,
    val indices: List<Int>,
) {
    /**
     * Month stays within 1..12, so each year-month pair gets a distinct id.
     */
    val id: Int get() = year * 100 + month
}
