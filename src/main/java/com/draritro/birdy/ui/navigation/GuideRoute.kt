/*
 * Shows the bird guide for the latinName argument inside the bottom bar layout; going back from
 * the guide navigates up from this entry.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.guide.BirdGuideScreen

@Composable
internal fun BirdGuideDestination(
    bottomBarPadding: PaddingValues,
    navigationActions: BirdyNavigationActions,
    backStackEntry: NavBackStackEntry,
) {
    // With no latinName argument the destination renders nothing.
    val latinName = backStackEntry.arguments?.getString("latinName") ?: return
    val onBack: () -> Unit = { navigationActions.navigateUp(backStackEntry) }
    BottomBarDestination(bottomBarPadding) {
        BirdGuideScreen(latinName = latinName, onNavigateUp = onBack)
    }
}
