package com.draritro.birdy.ui.lifelist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import com.draritro.birdy.util.DateFormatters
import java.util.Date
import java.util.Locale

/** Month label above that month's first sightings. */
@Composable
internal fun LifeMonthHeader(section: LifeMonthSection, locale: Locale) {
    // section.date is passed to java.util.Date, so it is taken as epoch milliseconds.
    // uppercase() uses the invariant locale, not the one passed in.
    Text(
        text = DateFormatters.monthYearLabel(Date(section.date), locale).uppercase(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
        color = BirdyColors.secondaryText,
        letterSpacing = 0.5.sp,
        style = BirdyType.sansCaption,
    )
}
