/*
 * Formats the record's observedAt epoch milliseconds as a one-line date label for the date button,
 * using the given display locale and text style.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun DateButtonContent(
    state: State<ObservationRecordEditorState>,
    displayLocale: Locale,
    valueStyle: TextStyle,
) {
    // Only the language code is checked, so every Chinese regional variant gets the year-month-day
    // pattern with literal characters. Every other language gets an abbreviated month name, then
    // day, then year.
    val pattern =
        if (displayLocale.language == "zh") {
            "yyyy年M月d日"
        } else {
            "MMM d, yyyy"
        }
    // No time zone is set on the formatter, so the device default zone decides the calendar day.
    val text = SimpleDateFormat(pattern, displayLocale).format(Date(state.value.observedAt))
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
        maxLines = 1,
        style = valueStyle,
    )
}
