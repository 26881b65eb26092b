/*
 * Shows the editor's media as a horizontal lazy row with 8dp spacing, leaving out the first entry,
 * and draws each entry with MediaItemContent and the shared view model.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

internal class MediaRowItem(
    private val state: State<ObservationRecordEditorState>,
    private val viewModel: ObservationRecordEditorViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Skips the first entry, so with three media, row indices 0 and 1 refer to entries 1
            // and 2. The row reads this from the state on each recomposition.
            val media = state.value.media.drop(1)
            // Keys each item by its stored identifier so item state follows the entry when the
            // list changes; duplicate identifiers would make LazyRow throw.
            items(
                media.size,
                key = { media[it].stored.identifier },
            ) { index ->
                MediaItemContent(
                    media = media,
                    viewModel = viewModel,
                    index = index,
                )
            }
        }
    }
}
