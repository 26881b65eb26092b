package com.draritro.birdy.ui.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.draritro.birdy.ui.home.DaySection

import java.util.Locale

/**
 * Emits the footprint row for the item at [index].
 *
 * Row composition is delegated to [DateListRow]; this class owns index→row wiring only.
 */
public class DateListItemContent(
    private val items: List<Int>,
    private val daySections: List<DaySection>,
    private val selectedIndex: Int,
    private val locale: Locale,
    private val locationName: (DaySection) -> String,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // items maps a list position to a daySections index. Selection compares that index, not
        // the position.
        val sectionIndex = items[index]
        val isSelected = sectionIndex == selectedIndex
        // sectionIndex must be a valid daySections index, or this throws.
        val location = locationName(daySections[sectionIndex])

        // Rebuilt only when onSelect or the index changes, so recomposition reuses the same click
        // action.
        val onClick =
            remember(onSelect, sectionIndex) {
                SelectIndexAction(onSelect, sectionIndex)
            }

        DateListRow(
            section = daySections[sectionIndex],
            selected = isSelected,
            locale = locale,
            location = location,
            onClick = onClick,
        )
    }
}
