/*
 * Shows the observation record editor for the entry's birdId and links it to nearby screens
 * through saved-state handles. Whenever this entry is current again, it consumes a one-shot flag
 * left by the species detail screen and counts it into local state that is passed to the editor.
 * On save, it writes the record id and an incremented counter into the previous entry's handle
 * before navigating up.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.draritro.birdy.ui.editor.ObservationRecordEditorScreen

@Composable
internal fun RecordEditorDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    bottomBarPadding: PaddingValues,
    navigationActions: BirdyNavigationActions,
) {
    val birdId = backStackEntry.arguments?.getLong("birdId") ?: return
    // Keyed on birdId, so the counter restarts at 0 when a different record is edited.
    val locationUpdateCount = remember(birdId) { mutableIntStateOf(0) }
    // Count location changes reported back to this entry by the species detail screen.
    LaunchedEffect(navController, birdId) {
        navController.currentBackStackEntryFlow.collect { currentEntry ->
            if (currentEntry != backStackEntry) return@collect
            // remove both reads and clears the flag, so each return counts at most once: a flag
            // set twice before coming back still adds only 1.
            if (currentEntry.savedStateHandle
                    .remove<Boolean>("species_detail_location_updated") == true
            ) {
                locationUpdateCount.intValue++
            }
        }
    }
    BottomBarDestination(bottomBarPadding = bottomBarPadding) {
        ObservationRecordEditorScreen(
            observationId = birdId,
            onNavigateUp = { navigationActions.navigateUp(backStackEntry) },
            onSaved = {
                // Tell the previous screen which record changed and bump its update counter.
                val previousEntry = navController.previousBackStackEntry
                if (previousEntry != null) {
                    previousEntry.savedStateHandle["edited_record_id"] = birdId
                    val currentVersion =
                        previousEntry.savedStateHandle.get<Int>("record_updated_count") ?: 0
                    previousEntry.savedStateHandle["record_updated_count"] = currentVersion + 1
                }
                navigationActions.navigateUp(backStackEntry)
            },
            onOpenLocationEditor = navigationActions::openLocationEditor,
            locationUpdateCount = locationUpdateCount.intValue,
        )
    }
}
