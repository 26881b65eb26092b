/*
 * Shows the species summary for the latinName argument inside the bottom bar layout, wiring back
 * to navigate up from this entry and detail requests to openSpeciesDetail.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.guide.SpeciesSummaryScreen

@Composable
internal fun SpeciesSummaryDestination(
    bottomBarPadding: PaddingValues,
    navigationActions: BirdyNavigationActions,
    backStackEntry: NavBackStackEntry,
) {
    // No latinName means nothing is drawn.
    val latinName = backStackEntry.arguments?.getString("latinName") ?: return
    val onBack: () -> Unit = { navigationActions.navigateUp(backStackEntry) }
    BottomBarDestination(bottomBarPadding) {
        SpeciesSummaryScreen(
            latinName = latinName,
            onBack = onBack,
            onOpenDetail = navigationActions::openSpeciesDetail,
        )
    }
}
