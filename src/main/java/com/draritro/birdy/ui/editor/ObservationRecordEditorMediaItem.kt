package com.draritro.birdy.ui.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.common.PhotoThumbnail

/**
 * Adds one row per media entry, with no explicit keys, so rows are tracked by position.
 */
internal fun LazyListScope.observationRecordEditorMediaItems(
    items: List<EditorMedia>,
    viewModel: ObservationRecordEditorViewModel,
) {
    items(items) { media ->
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PhotoThumbnail(
                identifier = media.stored.identifier,
                size = 88.dp,
                shapeRadius = 10.dp,
            )
            // Removal goes straight to the view model. The row disappears only when a list without
            // it is passed back in.
            TextButton(
                onClick = {
                    viewModel.removeMedia(media)
                },
                content = {
                    Text(text = "移除")
                }
            )
        }
    }
}
