package com.draritro.birdy.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class SpeciesSummaryRoute(
    private val bottomBarPadding: PaddingValues,
    private val navigationActions: BirdyNavigationActions,
) {
    @Composable
    fun AnimatedContentScope.SpeciesSummaryScreen(backStackEntry: NavBackStackEntry) {
        // Without a latinName argument nothing is composed, and the entry stays on the back stack.
        val latinName = backStackEntry.arguments?.getString("latinName") ?: return
        val onBack: () -> Unit = { navigationActions.navigateUp(backStackEntry) }
        BottomBarDestination(bottomBarPadding) {
            // Qualified so the call doesn't resolve to this same-named member.
            com.draritro.birdy.ui.guide.SpeciesSummaryScreen(
                latinName = latinName,
                onBack = onBack,
                onOpenDetail = navigationActions::openSpeciesDetail,
            )
        }
    }
}
