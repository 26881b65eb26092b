package com.draritro.birdy.ui.detail

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.location.LocationResolver

@Composable
fun DiaryRecordDetailScreen(
    recordIds: List<Long>,
    index: Int,
    onNavigateUp: () -> Unit,
    onOpenFullscreenPhoto: (String, String?) -> Unit,
    onOpenRecordEditor: (Long) -> Unit,
    onOpenBirdGuide: (String) -> Unit
) {
    // Only the first id is opened here, and an empty list renders nothing.
    val recordId = recordIds.firstOrNull() ?: return
    val speciesId = 0
    val from = false
    // The cast throws if the location cache is not a LocationResolver, and turning the ids into a
    // set drops any duplicates.
    val viewModel: SpeciesDetailViewModel = viewModel(factory = SpeciesDetailViewModel.Factory(recordId, BirdyApp.instance.birdRepository, locationResolver = BirdyApp.instance.locationCache as LocationResolver, recordScope = recordIds.toSet()))
    RecordDetailContent(recordId, speciesId, onNavigateUp, onOpenFullscreenPhoto, { }, onOpenRecordEditor, onOpenBirdGuide, viewModel, recordUpdateCount = index, allowCollectionActions = from)
}
