/*
 * Shows one media entry of the editor as an 88 dp rounded thumbnail, looked up by its stored
 * identifier, with a remove button centred beneath it.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.common.PhotoThumbnail

/**
 * One entry of the media row: a thumbnail with its remove button.
 */
@Composable
internal fun MediaItemContent(
    media: List<EditorMedia>,
    viewModel: ObservationRecordEditorViewModel,
    index: Int,
) {
    // Throws if index lies outside media, so callers must pass a valid position.
    val item = media[index]
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PhotoThumbnail(
            identifier = item.stored.identifier,
            size = 88.dp,
            cornerRadius = 10.dp,
        )
        // Passes the entry object itself, not its index, to removeMedia.
        TextButton(
            onClick = {
                viewModel.removeMedia(item)
            },
            content = {
                Text(text = "移除")
            }
        )
    }
}
