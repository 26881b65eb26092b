package com.draritro.birdy.ui.detail

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draritro.birdy.BirdyApp

/**
 * Route species_detail/{birdId}: the records of the bird's species. showGuide is true on the Guide
 * tab, where collection actions (the species cover) are offered.
 */
@Composable
fun SpeciesDetailScreen(
    birdId: Long,
    locationUpdatedCount: Int,
    onNavigateUp: () -> Unit,
    onOpenFullscreenPhoto: (String, String?) -> Unit,
    onOpenLocationEditor: (Long) -> Unit,
    onOpenRecordEditor: (Long) -> Unit,
    onOpenBirdGuide: (String) -> Unit,
    recordUpdatedCount: Int,
    showGuide: Boolean,
) {
    val app = BirdyApp.instance
    val viewModel: SpeciesDetailViewModel = viewModel(
        factory = SpeciesDetailViewModel.Factory(birdId, app.birdRepository, app.birdChecklist, app.locationCache),
    )
    // Named arguments keep the two Int counts and the two (Long) -> Unit callbacks from being
    // swapped.
    RecordDetailContent(birdId=birdId, locationUpdateCount=locationUpdatedCount,
        onNavigateUp=onNavigateUp, onOpenFullscreenPhoto=onOpenFullscreenPhoto,
        onOpenLocationEditor=onOpenLocationEditor, onOpenRecordEditor=onOpenRecordEditor,
        onOpenBirdGuide=onOpenBirdGuide, viewModel=viewModel, recordUpdateCount=recordUpdatedCount,
        allowCollectionActions=showGuide)
}
