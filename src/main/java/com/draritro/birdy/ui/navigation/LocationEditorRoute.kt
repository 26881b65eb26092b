/*
 * Opens the location editor for the entry's birdId. On save it sets a flag in the previous entry's
 * saved state first, while that entry is still the previous one, then navigates up.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.draritro.birdy.ui.detail.LocationEditorScreen

@Composable
internal fun LocationEditorDestination(
    navigationActions: BirdyNavigationActions,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // Bundle.getLong yields 0 for a missing key, so only absent arguments return here.
    val birdId = backStackEntry.arguments?.getLong("birdId") ?: return
    val onBack: () -> Unit = { navigationActions.navigateUp(backStackEntry) }
    LocationEditorScreen(
        birdId = birdId,
        onNavigateUp = onBack,
        onLocationSaved = {
            navController.previousBackStackEntry?.savedStateHandle?.set(
                "species_detail_location_updated",
                true,
            )
            navigationActions.navigateUp(backStackEntry)
        },
    )
}
