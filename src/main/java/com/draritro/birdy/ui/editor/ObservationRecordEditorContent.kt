package com.draritro.birdy.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draritro.birdy.R
import com.draritro.birdy.ui.common.PageLoadState
import com.draritro.birdy.ui.common.PageLoadStatus
import com.draritro.birdy.ui.common.PaperBackground

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the record editor. The caller owns the picker flags and the species query; this body only
 * sets them and never reads them back.
 */
@Composable
internal fun ObservationRecordEditorContent(
    padding: PaddingValues,
    model: ObservationRecordEditorViewModel,
    state: ObservationRecordEditorState,
    onPickMedia: () -> Unit,
    locale: Locale,
    onOpenLocationEditor: (Long) -> Unit,
    observationId: Long,
    scope: CoroutineScope,
    onSaved: () -> Unit,
    speciesQuery: String,
    onSpeciesQueryChange: (String) -> Unit,
    showSpeciesPicker: Boolean,
    onShowSpeciesPicker: (Boolean) -> Unit,
    onShowDatePicker: (Boolean) -> Unit,
    onShowTimePicker: (Boolean) -> Unit,
) {
    // The pieces below read the state through a State holder, so they recompose with it.
    val stateHolder = rememberUpdatedState(state)
    // A Box rather than a Column, so the Save button can sit over the bottom of the scrolling
    // list.
    Box(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        PaperBackground()
        if (state.loadState != PageLoadState.READY) {
            PageLoadStatus(
                state = state.loadState,
                onRetry = { model.load() },
                tagPrefix = "record-editor",
            )
            // Leaving the Box here means that until the state is READY, neither the list nor the
            // Save button is composed, so saving can't start before the record has loaded.
            return@Box
        }
        // The 72dp bottom padding keeps the end of the list mostly clear of the overlaid Save
        // button, which is 58dp tall plus 8dp padding above and below.
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 72.dp)
                    .testTag("record-editor-scroll"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the first media item is shown as the preview.
            state.media.firstOrNull()?.let { media ->
                item { with(HeroMediaItem(media, onPickMedia, model)) { invoke() } }
            }
            // This and the preview above are exclusive: the preview needs at least one item and
            // this needs none, so exactly one of them renders.
            if (state.media.isEmpty()) {
                item { AddMediaButton(onPickMedia)() }
            }
            // The rest of the media needs at least two items, so a single item gets no row.
            if (state.media.size > 1) {
                item { MediaRowItem(stateHolder, model)(this) }
            }
            item { SectionLabel(stringResource(R.string.section_bird)) }
            item { SpeciesRow(stateHolder, model, onSpeciesQueryChange, onShowSpeciesPicker) }
            item { SectionLabel(stringResource(R.string.section_time_location)) }
            item {
                ObservationRecordEditorDetailsItem(
                    onOpenLocationEditor = onOpenLocationEditor,
                    recordId = observationId,
                    onShowDatePicker = onShowDatePicker,
                    displayLocale = locale,
                    state = stateHolder,
                    onShowTimePicker = onShowTimePicker,
                )
            }
            item { SectionLabel(stringResource(R.string.section_church_feeding)) }
            item { ObservationRecordEditorNoteField(model, stateHolder) }
            // The error sits at the end of the list, so with many items it may need scrolling to
            // be seen.
            state.error?.let { error ->
                item { ErrorTextItem(error)(this) }
            }
        }
        // The button lives outside the LazyColumn and is aligned to the bottom, so it stays fixed
        // while the list scrolls.
        Button(
            onClick = {
                // Saving runs in the caller's scope, and onSaved only runs when the save succeeds.
                scope.launch { SaveAndNotify(model, onSaved)() }
            },
            enabled = !state.isSaving,
            shape = RoundedCornerShape(14.dp),
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .height(58.dp)
                    .testTag("record-editor-save"),
        ) {
            Text(
                stringResource(R.string.generic_action_save),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
