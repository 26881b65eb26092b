package com.draritro.birdy.ui.detail

import androidx.compose.runtime.Composable

/**
 * Holds the screen arguments so RecordDetailContent can be invoked as a composable with no
 * parameters.
 */
internal class RecordDetailScreenContent(
    private val birdId: Long,
    private val locationUpdateCount: Int,
    private val onNavigateUp: () -> Unit,
    private val onOpenFullscreenPhoto: (String, String) -> Unit,
    private val onOpenLocationEditor: (Long) -> Unit,
    private val onOpenRecordEditor: (Long) -> Unit,
    private val onOpenBirdGuide: (String) -> Unit,
    private val viewModel: SpeciesDetailViewModel,
    private val recordUpdateCount: Int,
    private val allowCollectionActions: Boolean,
) {
  @Composable
  public operator fun invoke() {
    // Named arguments keep the two Int counts and the two (Long) -> Unit callbacks from being
    // swapped.
    RecordDetailContent(birdId=birdId, locationUpdateCount=locationUpdateCount,
        onNavigateUp=onNavigateUp, onOpenFullscreenPhoto=onOpenFullscreenPhoto,
        onOpenLocationEditor=onOpenLocationEditor, onOpenRecordEditor=onOpenRecordEditor,
        onOpenBirdGuide=onOpenBirdGuide, viewModel=viewModel, recordUpdateCount=recordUpdateCount,
        allowCollectionActions=allowCollectionActions)
  }
}
