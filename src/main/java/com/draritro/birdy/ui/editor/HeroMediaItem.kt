/*
 * Draws the editor's main media image as a full-width, 220 dp tall lazy list item, with replace
 * and remove buttons overlaid at its bottom-end corner. Replace calls the requestMedia callback.
 * Remove goes straight to the view model with the hero item this instance was built from. The
 * class is invoked as a composable extension on LazyItemScope, so it can only be called inside a
 * lazy list item block.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.common.BirdyMediaImage
import com.draritro.birdy.ui.theme.BirdyColors

internal class HeroMediaItem(
    private val hero: EditorMedia,
    private val requestMedia: () -> Unit,
    private val viewModel: ObservationRecordEditorViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(Modifier.fillMaxWidth().height(220.dp)) {
            // The image fills the whole box, and the button row declared after it draws on top.
            BirdyMediaImage(
                identifier = hero.stored.identifier,
                modifier = Modifier.fillMaxSize().testTag("record-editor-media-hero"),
                18.dp,
                1200,
            )
            // The row is pinned to the box's bottom-end corner with a 12 dp inset, and its buttons
            // are spaced 8 dp apart.
            Row(
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each button sits on a card-coloured surface so it stays readable over the image.
                Surface(shape = RoundedCornerShape(24.dp), color = BirdyColors.cardBackground) {
                    TextButton(
                        onClick = { requestMedia() },
                        modifier = Modifier.testTag("record-editor-replace-media"),
                    ) {
                        Text("替换")
                    }
                }
                Surface(shape = CircleShape, color = BirdyColors.cardBackground) {
                    // This passes the same hero object held by this item, so removal targets the
                    // media being shown.
                    IconButton(
                        onClick = { viewModel.removeMedia(hero) },
                        modifier = Modifier.testTag("record-editor-remove-media"),
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "移除记录配图")
                    }
                }
            }
        }
    }
}
