package com.draritro.birdy.ui.detail

import androidx.compose.runtime.Composer

/**
 * Holds every argument so the content can run later when called with only a Composer and flags.
 * All held values are passed through unchanged.
 */
class RecordDetailContentLambda(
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
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(p1: Composer, p2: Int) {
    // Argument order must match RecordDetailContentWithComposer exactly. Both Int counts and both
    // (Long) -> Unit callbacks share types, so swapping them would still compile.
    return RecordDetailContentWithComposer(birdId, locationUpdateCount, onNavigateUp,
        onOpenFullscreenPhoto, onOpenLocationEditor, onOpenRecordEditor, onOpenBirdGuide,
        viewModel, recordUpdateCount, allowCollectionActions, `$changed`, `$changed1`, p1, p2)
  }
}
