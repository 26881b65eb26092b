package com.draritro.birdy.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.guide.BirdGuideScreen

internal class GuideRoute(
    private val bottomBarPadding: PaddingValues,
    private val navigationActions: BirdyNavigationActions,
) {
    @Composable
    fun AnimatedContentScope.GuideScreen(backStackEntry: NavBackStackEntry) {
        // Without a latinName argument the screen composes nothing and no navigation happens, so
        // the entry stays on the back stack.
        val latinName = backStackEntry.arguments?.getString("latinName") ?: return
        val onBack: () -> Unit = { navigationActions.navigateUp(backStackEntry) }
        BottomBarDestination(bottomBarPadding) {
            BirdGuideScreen(latinName = latinName, onBack = onBack)
        }
    }
}
