/*
 * Renders the record's note as a full-width outlined field at least three lines tall, reading its
 * text from state and sending every edit to updateNote.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun LazyItemScope.ObservationRecordEditorNoteField(
    viewModel: ObservationRecordEditorViewModel,
    state: State<ObservationRecordEditorState>,
) {
    // The field only shows state.note, so typed text appears once updateNote changes that state;
    // the test tag lets UI tests find the field.
    OutlinedTextField(
        value = state.value.note,
        onValueChange = viewModel::updateNote,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag = "record-note-field"),
        placeholder = {
            Text(text = "添加备注")
        },
        minLines = 3,
    )
}
