/*
 * Shows the species detail screen for the bird id in the back stack entry, inside the bottom bar
 * padding. Two counters reach the screen: one read from this entry's saved state, one kept locally
 * and bumped when a species detail entry becomes current with the location flag set.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.draritro.birdy.ui.detail.SpeciesDetailScreen

/**
 * Content for a species detail destination inside a tab; the same function serves every tab, and
 * tabRoute only decides showGuide.
 */
@Composable
internal fun SpeciesDetailDestination(
    navController: NavHostController,
    bottomBarPadding: PaddingValues,
    navigationActions: BirdyNavigationActions,
    tabRoute: String,
    backStackEntry: NavBackStackEntry,
) {
    // Without a birdId argument the destination composes nothing.
    val birdId = backStackEntry.arguments?.getLong("birdId") ?: return
    // Keyed on birdId, so switching birds restarts the count at 0.
    val locationUpdatedCount = remember(birdId) { mutableIntStateOf(0) }
    // Stays 0 until the key is written into this entry's saved state.
    val recordUpdatedCount by backStackEntry.savedStateHandle
        .getStateFlow("record_updated_count", 0)
        .collectAsStateWithLifecycle()

    // Consume the one-shot "location updated" flag set on a species detail entry and bump the counter.
    LaunchedEffect(navController, birdId) {
        // Removing the flag while testing it counts each set flag once: a true flag takes the
        // counter from 0 to 1, and a later emission finds null.
        navController.currentBackStackEntryFlow.collect { entry ->
            val shouldRefresh = entry.destination.route == BirdyRoute.SpeciesDetail.route &&
                entry.savedStateHandle.remove<Boolean>("species_detail_location_updated") == true
            if (shouldRefresh) {
                locationUpdatedCount.intValue += 1
            }
        }
    }

    BottomBarDestination(bottomBarPadding) {
        SpeciesDetailScreen(
            birdId = birdId,
            locationUpdatedCount = locationUpdatedCount.intValue,
            onNavigateUp = { navigationActions.navigateUp(backStackEntry) },
            onOpenFullscreenPhoto = navigationActions::openFullscreenPhoto,
            onOpenLocationEditor = navigationActions::openLocationEditor,
            onOpenRecordEditor = navigationActions::openRecordEditor,
            onOpenBirdGuide = navigationActions::openBirdGuide,
            recordUpdatedCount = recordUpdatedCount,
            showGuide = tabRoute == BirdyRoute.Guide.route,
        )
    }
}
