package com.draritro.birdy.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class HomeDestinationContent(
    private val bottomBarPadding: PaddingValues,
    private val navigationActions: BirdyNavigationActions,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        BottomBarDestination(bottomBarPadding = bottomBarPadding) {
            // A new HomeScreenContent is built on each recomposition. It holds only the actions,
            // so no state is lost by that.
            HomeScreenContent(navigationActions = navigationActions)()
        }
    }
}
