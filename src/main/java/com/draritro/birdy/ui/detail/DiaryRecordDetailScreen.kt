/*
 * Shows record detail for the first of the given ids, with a species-detail view model scoped to
 * the whole id set and collection actions turned off; an empty list renders nothing.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draritro.birdy.BirdyApp

@Composable
fun DiaryRecordDetailScreen(
    recordIds: List<Long>,
    recordUpdateCount: Int,
    onNavigateUp: () -> Unit,
    onOpenFullscreenPhoto: (String, String?) -> Unit,
    onOpenRecordEditor: (Long) -> Unit,
    onOpenBirdGuide: (String) -> Unit
) {
    val recordId = recordIds.firstOrNull() ?: return
    // Turning the ids into a set drops any duplicates.
    val viewModel: SpeciesDetailViewModel = viewModel(factory = SpeciesDetailViewModel.Factory(recordId, BirdyApp.instance.birdRepository, locationResolver = BirdyApp.instance.locationCache, recordScope = recordIds.toSet()))
    // Location updates stay fixed at zero, and the fourth callback does nothing here.
    RecordDetailContent(recordId, locationUpdateCount = 0, onNavigateUp, onOpenFullscreenPhoto, { }, onOpenRecordEditor, onOpenBirdGuide, viewModel, recordUpdateCount = recordUpdateCount, allowCollectionActions = false)
}
