package com.draritro.birdy.ui.lifelist

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The stats card item at the top of the life list. */
@Composable
internal fun StatsCardItem(uiState: LifeListUiState) {
    // The counts come from the current state. The 12dp spacer below adds the gap under the card.
    StatsCard(
        uiState.totalCount,
        uiState.thisYearCount,
        uiState.thisMonthCount,
    )
    Spacer(Modifier.height(12.dp))
}
