package com.draritro.birdy.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.draritro.birdy.R
import com.draritro.birdy.ui.common.PageLoadState

@Composable
private fun DeleteIconButton(
    state: State<ObservationRecordEditorState>,
    showDeleteDialog: MutableState<Boolean>,
) {
    // A click only sets showDeleteDialog; no deletion happens here.
    IconButton(
        onClick = remember {
            { showDeleteDialog.value = true }
        },
        modifier = Modifier.testTag("record-editor-delete-record"),
        enabled = state.value.loadState == PageLoadState.READY,
        content = {
            Icon(
                imageVector = Icons.Rounded.DeleteOutline,
                contentDescription = stringResource(id = R.string.delete_record),
                tint = Color(0xFFFF5A5F),
            )
        },
    )
}
