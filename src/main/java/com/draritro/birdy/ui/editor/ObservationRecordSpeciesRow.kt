package com.draritro.birdy.ui.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors

@Composable
private fun SpeciesRow(
    state: State<ObservationRecordEditorState>,
    model: ObservationRecordEditorViewModel,
    speciesQuery: MutableState<String>,
    showSpeciesPicker: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier =
            Modifier
                .weight(1f)
                .clickable {
                    // Seeds the picker's search text with the editor's current query so the picker
                    // opens prefilled; it is set before the picker is shown.
                    speciesQuery.value = state.value.query
                    showSpeciesPicker.value = true
                }
                .testTag("record-species-field"),
            shape = RoundedCornerShape(12.dp),
            color = BirdyColors.cardBackground,
        ) {
            SpeciesFieldContent(state = state)
        }
        // Identification needs attached media, so the button is hidden when there is none. It is
        // disabled while isIdentifying is true so repeated taps can't start another
        // identification.
        if (state.value.media.isNotEmpty()) {
            Button(
                onClick = { model.identifyFromMedia() },
                enabled = !state.value.isIdentifying,
                modifier = Modifier.testTag("record-identify-button"),
            ) {
                Text(text = stringResource(R.string.action_identify))
            }
        }
    }
}
