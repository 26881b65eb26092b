/*
 * Picks a highlight colour for a diary day by cycling through four colours by local calendar day,
 * with a fixed colour for the virtual today entry.
 */
package com.draritro.birdy.ui.home

import androidx.compose.ui.graphics.Color
import java.time.Instant
import java.time.ZoneId

internal fun diaryHighlightColor(date: Long, isVirtualToday: Boolean = false): Color {
    val palette = listOf(
        Color(0xFFF2D6D4),
        Color(0xFFDBE3CC),
        Color(0xFFF7E8BD),
        Color(0xFFD6E6F5)
    )
    if (isVirtualToday) return palette[3]
    val localDate = Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault()).toLocalDate()
    val dayNumber = localDate.toEpochDay() + 719_163L
    // floorMod keeps the index in 0..3 even for negative day numbers, so consecutive days step
    // through the palette in turn.
    return palette[Math.floorMod(dayNumber, 4L).toInt()]
}
