package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.lifelist.LifeListViewModel

@Composable
internal fun LifeListDestination(
    bottomBarPadding: PaddingValues,
    navigationActions: BirdyNavigationActions,
    openSpeciesSummary: (String) -> Unit,
    lifeListViewModel: LifeListViewModel,
    entry: NavBackStackEntry,
) {
    BottomBarDestination(bottomBarPadding = bottomBarPadding) {
        // The entry received here is passed down so back navigation acts on this destination.
        // The caller of this function decides the view model's lifetime.
        LifeListContent(navigationActions, entry, openSpeciesSummary, lifeListViewModel)
    }
}
