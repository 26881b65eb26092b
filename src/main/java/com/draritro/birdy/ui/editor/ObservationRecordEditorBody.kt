package com.draritro.birdy.ui.editor

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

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
fun ObservationRecordEditorBody(
    padding: PaddingValues,
    viewModel: ObservationRecordEditorViewModel,
    state: State<ObservationRecordEditorState>,
    recordId: Long,
    scope: CoroutineScope,
    displayLocale: Locale,
    speciesQuery: MutableState<String>,
    showSpeciesPicker: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>,
    showTimePicker: MutableState<Boolean>,
    onOpenLocationEditor: (Long) -> Unit,
    onSaved: () -> Unit,
    requestMedia: () -> Unit,
) {
    // A Box rather than a Column, so the Save button can sit over the bottom of the scrolling
    // list.
    Box(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        PaperBackground()
        if (state.value.loadState != PageLoadState.READY) {
            PageLoadStatus(
                state = state.value.loadState,
                onRetry = viewModel::load,
                testTag = "record-editor",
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
            state.value.media.firstOrNull()?.let { media ->
                item {
                    MediaCarousel(
                        media = media,
                        onDelete = viewModel::delete,
                        onLocationUndo = viewModel::undoLastLocation,
                        onAdd = requestMedia,
                    )
                }
            }
            // This and the preview above are exclusive: the preview needs at least one item and
            // this needs none, so exactly one of them renders.
            if (state.value.media.isEmpty()) {
                item {
                    EmptyMediaState(
                        onPickMedia = requestMedia,
                    )
                }
            }
            item { EditableHeaderCard() }
            item {
                RecordSection(title = stringResource(R.string.section_bird), illustration = { BirdScrollIllustration() }) {
                    // With no species, this section shows only its title and illustration, and no
                    // picker button is offered from it.
                    state.value.species?.let { species ->
                        EditableSpeciesCard(
                            species = species,
                            onOpenPicker = {
                                speciesQuery.value = ""
                                showSpeciesPicker.value = true
                            },
                            onClear = viewModel::clearSpecies,
                        )
                    }
                }
            }
            item { EditorSectionDivider() }
            item {
                RecordSection(title = stringResource(R.string.section_time_location), illustration = { LocationScrollIllustration() }) {
                    ObservationDetailsCard(
                        state = state.value,
                        displayLocale = displayLocale,
                        onOpenLocationEditor = { onOpenLocationEditor(recordId) },
                        onDateClick = { showDatePicker.value = true },
                        onTimeClick = { showTimePicker.value = true },
                    )
                }
            }
            item { EditorSectionDivider() }
            item {
                RecordSection(title = stringResource(R.string.section_church_feeding), illustration = { StyledEmptyState("✍️") }) {
                    OutlinedTextField(
                        value = state.value.noteText,
                        onValueChange = viewModel::updateNote,
                        modifier = Modifier.fillMaxWidth().testTag("record-editor-note"),
                        label = { Text(stringResource(R.string.field_note)) },
                        minLines = 3,
                    )
                }
            }
            // Reordering needs at least two items, so a single item gets no reorder section.
            if (state.value.media.size > 1) {
                item {
                    RecordSection(title = stringResource(R.string.section_media_order), illustration = { StyledEmptyState("🖼️🖼️") }) {
                        Text(
                            text = stringResource(R.string.editor_media_order_gallery_helper, state.value.media.size),
                            style = MaterialTheme.typography.bodySmall.statementText(),
                        )
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            contentPadding = PaddingValues(vertical = 4.dp),
                            modifier = Modifier.testTag("editor-media-reorder-row"),
                        ) {
                            // Keying rows by item id keeps each row's identity when items move.
                            // Compose rejects duplicate keys, so ids must be unique within the
                            // media list.
                            itemsIndexed(state.value.media, key = { _, item -> item.id }) { index, item ->
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    AsyncImage(
                                        model = item.imagePath.toAppImageModel(),
                                        contentDescription = stringResource(R.string.field_order),
                                        modifier =
                                            Modifier
                                                .size(72.dp)
                                                .border(
                                                    width = 2.dp,
                                                    color =
                                                        if (item.isCover) {
                                                            MaterialTheme.colorScheme.primary
                                                        } else {
                                                            MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                                                        },
                                                    shape = RoundedCornerShape(10.dp),
                                                ).clip(RoundedCornerShape(10.dp))
                                                .testTag("editor-media-reorder-${item.id}"),
                                        contentScale = ContentScale.Crop,
                                    )
                                    // The cover label is given only the total. Other items show a
                                    // 1-based position, so index 2 of 5 shows 3 and 5.
                                    Text(
                                        text = if (item.isCover) {
                                            stringResource(
                                                R.string.editor_media_order_cover,
                                                state.value.media.size,
                                            )
                                        } else {
                                            stringResource(
                                                R.string.editor_media_order_item,
                                                index + 1,
                                                state.value.media.size,
                                            )
                                        },
                                        style = MaterialTheme.typography.labelSmall,
                                        maxLines = 1,
                                    )
                                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // moveMedia takes (from, to). Left is disabled at index 0
                                        // and right at the last index, so the target always stays
                                        // within 0 to size minus 1. For example, with 4 items,
                                        // right is disabled at index 3.
                                        TextButton(
                                            onClick = { viewModel.moveMedia(index, index - 1) },
                                            enabled = index > 0,
                                            modifier = Modifier.testTag("editor-media-reorder-up-${item.id}"),
                                        ) {
                                            Text(stringResource(R.string.action_move_left), style = MaterialTheme.typography.labelSmall.statementText())
                                        }
                                        TextButton(
                                            onClick = { viewModel.moveMedia(index, index + 1) },
                                            enabled = index < state.value.media.size - 1,
                                            modifier = Modifier.testTag("editor-media-reorder-down-${item.id}"),
                                        ) {
                                            Text(stringResource(R.string.action_move_right), style = MaterialTheme.typography.labelSmall.statementText())
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The error sits at the end of the list, so with many items it may need scrolling to
            // be seen.
            state.value.error?.let { error ->
                item {
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("record-editor-error"),
                        style = MaterialTheme.typography.bodyMedium.statementText(),
                    )
                }
            }
        }
        // The button lives outside the LazyColumn and is aligned to the bottom, so it stays fixed
        // while the list scrolls.
        Button(
            onClick = {
                scope.launch {
                    // Saving runs in the caller's scope, and onSaved only runs when the result is
                    // a success.
                    viewModel.save().onSuccess { onSaved() }
                }
            },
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
