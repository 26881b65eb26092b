package com.draritro.birdy.ui.lifelist

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class StatsCardItemContent(
    private val uiState: State<LifeListUiState>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // This reads uiState.value during composition, so only this item recomposes when the
        // counts change. The 12dp spacer below adds the gap under the card.
        StatsCard(
            uiState.value.totalCount,
            uiState.value.thisYearCount,
            uiState.value.thisMonthCount,
        )
        Spacer(Modifier.height(12.dp))
    }

}
