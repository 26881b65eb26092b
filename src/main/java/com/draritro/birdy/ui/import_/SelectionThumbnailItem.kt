/*
 * Draws one thumbnail in the selection strip for the result at a given index, and passes that
 * result's id to onRemove when tapped.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.draritro.birdy.ui.common.PhotoThumbnail
import com.draritro.birdy.ui.theme.BirdyColors

// 选择栏中的缩略图项：显示结果的第一张照片，点击即从选择中移除。
internal class SelectionThumbnailItem(
    private val items: List<Any?>,
    private val onRemove: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry in items must be a PendingBirdResult with a non-empty assetIdentifiers list,
        // or this cast or first() throws.
        val result = items[index] as PendingBirdResult
        val identifier = result.assetIdentifiers.first()
        PhotoThumbnail(
            identifier = identifier,
            size = 46.dp,
            cornerRadius = 10.dp,
            modifier = Modifier
                .border(2.dp, BirdyColors.accent, RoundedCornerShape(10.dp))
                .clickable { onRemove(result.id) }
                .testTag("import-selection-thumbnail"),
        )
    }
}
