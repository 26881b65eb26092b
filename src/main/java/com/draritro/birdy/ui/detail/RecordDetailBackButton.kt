package com.draritro.birdy.ui.detail

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class RecordDetailBackButton(
    private val onNavigateUp: () -> Unit,
) {
  @Composable
  public operator fun invoke() {
    // A tap calls onNavigateUp directly, with no confirmation.
    IconButton(onClick=onNavigateUp, content=`ComposableSingletons$SpeciesDetailScreenKt`.lambda_1)
  }
}
