/*
 * Renders one date group of pending import results as a caption followed by rows of tiles, and
 * lets the user toggle which organizable results are selected. The selection lives in the shared
 * selectedIds state, so each tile reads it while composing and writes a new set back when clicked.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 按日期分组的一项：日期标题，下面每行最多三个整理卡片，不足处用 Spacer 补齐。
internal class DayResultsItem(
    private val dateMillis: Long?,
    private val locale: Locale,
    private val dayResults: List<PendingBirdResult>,
    private val isChinese: Boolean,
    private val selectedIds: MutableState<Set<String>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Long.MAX_VALUE marks a group without a known date, and such a group gets the
            // localized unknown-date label instead of a formatted date.
            val dateLabel = if (dateMillis != Long.MAX_VALUE) {
                SimpleDateFormat("MMM d, yyyy", locale).format(Date(dateMillis!!))
            } else {
                stringResource(R.string.unknown_date)
            }
            Text(
                text = dateLabel,
                style = BirdyType.sansCaption,
                color = BirdyColors.secondaryText,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // For example, seven results become rows of three, three and one.
            dayResults.chunked(3).forEach { rowResults ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowResults.forEach { result ->
                        val isSelected = selectedIds.value.contains(result.id)
                        // A click on a result whose canOrganize is false does nothing, so such a
                        // result cannot enter the selection by clicking here.
                        OrganizerTile(
                            result = result,
                            isChinese = isChinese,
                            isSelected = isSelected,
                            onClick = {
                                if (result.canOrganize) {
                                    // The current set is read again at click time and replaced
                                    // with a new set rather than changed in place, so the state
                                    // gets a new value and tiles recompose with the updated
                                    // selection.
                                    selectedIds.value = if (selectedIds.value.contains(result.id)) {
                                        selectedIds.value - result.id
                                    } else {
                                        selectedIds.value + result.id
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Each tile and spacer takes weight 1, so a short last row, such as one tile
                    // plus two spacers, keeps its tiles the same width as tiles in full rows.
                    repeat(3 - rowResults.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
