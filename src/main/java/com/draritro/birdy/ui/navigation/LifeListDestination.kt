package com.draritro.birdy.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.lifelist.LifeListViewModel

internal class LifeListDestination(
    private val bottomBarPadding: PaddingValues,
    private val navigationActions: BirdyNavigationActions,
    private val openSpeciesSummary: (String) -> Unit,
    private val lifeListViewModel: LifeListViewModel
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        BottomBarDestination(bottomBarPadding = bottomBarPadding) {
            // The entry received here is passed down so back navigation acts on this destination.
            // The caller of this class decides the view model's lifetime.
            LifeListContent(navigationActions, entry, openSpeciesSummary, lifeListViewModel)()
        }
    }
}
