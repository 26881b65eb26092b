/*
 * Renders the details block of the observation record editor: a row with the observation's date
 * and time as two pill buttons, and a row with the location name. The composable holds no state of
 * its own. It reads the editor state for display and reports taps through callbacks. It passes
 * true to the date and time callbacks and the record id to the location callback. Test tags on the
 * rows and buttons let UI tests find each control.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.util.Locale

/**
 * Reading state.value during composition means any change to the editor state recomposes this
 * block. recordId is used only as the argument to onOpenLocationEditor.
 */
@Composable
internal fun ObservationRecordEditorDetails(
    state: State<ObservationRecordEditorState>,
    displayLocale: Locale,
    valueStyle: TextStyle,
    onShowDatePicker: (Boolean) -> Unit,
    onShowTimePicker: (Boolean) -> Unit,
    recordId: Long,
    onOpenLocationEditor: (Long) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        // Both rows give their label a fixed 68dp width, so the labels line up and the values
        // start at the same column.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("record-observed-at"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // maxLines = 1 keeps this label on one line within its 68dp width, while the location
            // label below may wrap.
            Text(
                text = stringResource(R.string.record_observation_time),
                modifier = Modifier.width(68.dp),
                maxLines = 1,
                style = BirdyType.sansMeta
            )
            // The weighted spacer takes the leftover width and pushes the date pill, time pill and
            // chevron to the end of the row.
            Spacer(Modifier.weight(1f))
            // Tapping only reports the request; the screen shows the picker.
            Surface(
                modifier = Modifier.clickable { onShowDatePicker(true) }.testTag("record-date-button"),
                shape = RoundedCornerShape(50),
                color = Color(0xFFEEEEEF)
            ) {
                // Both pills get the same state, locale and value style, so the date and time text
                // render alike.
                DateButtonContent(state, displayLocale, valueStyle)
            }
            Surface(
                modifier = Modifier.clickable { onShowTimePicker(true) }.testTag("record-time-button"),
                shape = RoundedCornerShape(50),
                color = Color(0xFFEEEEEF)
            ) {
                TimeButtonContent(state, displayLocale, valueStyle)
            }
            Text("›", color = BirdyColors.secondaryText, modifier = Modifier.padding(start = 6.dp))
        }
        // Secondary text color at 15% alpha makes a faint rule between the two rows.
        HorizontalDivider(color = BirdyColors.secondaryText.copy(alpha = 0.15f))
        // clickable comes before padding in the chain, so the 16dp vertical padding is part of the
        // tappable area.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onOpenLocationEditor(recordId) }
                .padding(vertical = 16.dp).testTag("record-location-button"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = stringResource(R.string.record_observation_location),
                modifier = Modifier.width(68.dp),
                style = BirdyType.sansMeta
            )
            // A null locationName shows as empty text. The weight gives the name all remaining
            // width, aligned to the end and ellipsized on one line.
            Text(
                text = state.value.locationName ?: "",
                modifier = Modifier.weight(1f).testTag("record-location"),
                color = BirdyColors.secondaryText,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = BirdyType.sansMeta
            )
            Text("›", color = BirdyColors.secondaryText, modifier = Modifier.padding(start = 10.dp))
        }
    }
}
