/*
 * Draws the full-width bold header row for one month group of footprints in a lazy list, with its
 * text from monthLabel in the given locale.
 */
package com.draritro.birdy.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

import java.util.Locale

internal class MonthHeaderItem(
    private val group: FootprintMonthGroup,
    private val locale: Locale,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The background is 96% opaque, and the test tag includes the group id so tests can find
        // each month header by its group.
        Text(
            monthLabel(group, locale),
            Modifier
                .fillMaxWidth()
                .background(BirdyColors.background.copy(alpha = 0.96f))
                .padding(horizontal = 4.dp, vertical = 9.dp)
                .testTag("map-month-section-${group.id}"),
            BirdyColors.primaryText,
            style = BirdyType.bodyFont.copy(fontWeight = FontWeight.Bold),
        )
    }
}
