/*
 * Shows the day detail screen for one navigation entry, taking the date from its arguments and two
 * values that the record editor writes into this entry's saved state on save. The edited record id
 * tells the screen where to scroll, and the update count acts as its refresh key; both are
 * collected as lifecycle-aware state, so the screen recomposes when they change.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.home.DayDetailScreen

@Composable
internal fun DayDetailDestination(
    backStackEntry: NavBackStackEntry,
    bottomBarPadding: PaddingValues,
    navigationActions: BirdyNavigationActions,
) {
    // With no arguments bundle, the destination draws nothing.
    val dateMillis = backStackEntry.arguments?.getLong("dateMillis") ?: return
    val savedStateHandle = backStackEntry.savedStateHandle
    // Written by the observation editor when it saves a record.
    val editedObservationId by savedStateHandle
        .getStateFlow<Long?>("edited_record_id", null)
        .collectAsStateWithLifecycle()
    // Starts at 0 and goes up by one per save, so any change in value, not a particular number,
    // triggers a refresh.
    val recordUpdateVersion by savedStateHandle
        .getStateFlow("record_updated_count", 0)
        .collectAsStateWithLifecycle()
    BottomBarDestination(bottomBarPadding = bottomBarPadding) {
        DayDetailScreen(
            date = dateMillis,
            onNavigateUp = { navigationActions.navigateUp(backStackEntry) },
            onOpenSpeciesDetail = navigationActions::openSpeciesDetail,
            onOpenRecordEditor = navigationActions::openRecordEditor,
            onOpenImport = navigationActions::openImport,
            scrollToRecordId = editedObservationId,
            refreshKey = recordUpdateVersion,
            onOpenObservationRecords = { observationIds ->
                navigationActions.openDiaryRecordDetail(observationIds)
            },
        )
    }
}
