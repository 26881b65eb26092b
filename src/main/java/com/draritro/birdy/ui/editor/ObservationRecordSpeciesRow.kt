/*
 * Renders the species row of the observation record editor: a tappable rounded field showing the
 * current species query, plus an identify button that appears only when the record has media.
 * Tapping the field never edits state itself; it hands the current query to onSpeciesQueryChange
 * and then asks for the picker through onShowSpeciesPicker(true). Both composables read the same
 * State<ObservationRecordEditorState>, so a change to query, media or isIdentifying recomposes
 * them. While isIdentifying is true the button is disabled and the field shows a spinner.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors

@Composable
internal fun SpeciesRow(
    state: State<ObservationRecordEditorState>,
    model: ObservationRecordEditorViewModel,
    onSpeciesQueryChange: (String) -> Unit,
    onShowSpeciesPicker: (Boolean) -> Unit,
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
                    // The query goes out before the picker is requested, so the caller already
                    // holds it when it reacts to the show request.
                    onSpeciesQueryChange(state.value.query)
                    onShowSpeciesPicker(true)
                }
                .testTag("record-species-field"),
            shape = RoundedCornerShape(12.dp),
            color = BirdyColors.cardBackground,
        ) {
            SpeciesFieldContent(state = state)
        }
        // The button is left out of the layout entirely, not merely disabled, when media is empty.
        // Because the field has weight(1f), it takes the full row width then and shrinks to leave
        // room once the button appears.
        if (state.value.media.isNotEmpty()) {
            // Being disabled while isIdentifying is true means taps do nothing until that flag is
            // cleared, so identify() is not called again mid-run.
            Button(
                onClick = { model.identify() },
                enabled = !state.value.isIdentifying,
                modifier = Modifier.testTag("record-identify-button"),
            ) {
                Text(text = stringResource(R.string.action_identify))
            }
        }
    }
}

/**
 * The chosen species name, or the fill-in hint while the query is blank; a spinner shows while
 * identification runs.
 */
@Composable
private fun SpeciesFieldContent(state: State<ObservationRecordEditorState>) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isBlank also treats whitespace-only input as empty, so a query of two spaces shows the
        // hint in secondary colour. The text and the colour use the same test, so they always
        // agree.
        Text(
            text = state.value.query.ifBlank { stringResource(R.string.fill_species) },
            modifier = Modifier.weight(1f).testTag("record-species-value"),
            color = if (state.value.query.isBlank()) BirdyColors.secondaryText else BirdyColors.primaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The spinner sits after the weighted text, so a long name is ellipsized rather than
        // pushing the spinner out.
        if (state.value.isIdentifying) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    }
}
