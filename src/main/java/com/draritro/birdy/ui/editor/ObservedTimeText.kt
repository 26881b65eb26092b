/*
 * Formats the record's observedAt timestamp as a 24-hour hours:minutes label for the time button.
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
internal fun TimeButtonContent(
    state: State<ObservationRecordEditorState>,
    displayLocale: Locale,
    valueStyle: TextStyle,
) {
    // HH pads hours to two digits from 00 to 23, so five past nine in the evening shows as 21:05.
    // The device default time zone applies because none is set.
    val text = SimpleDateFormat("HH:mm", displayLocale).format(Date(state.value.observedAt))
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
        maxLines = 1,
        style = valueStyle,
    )
}
