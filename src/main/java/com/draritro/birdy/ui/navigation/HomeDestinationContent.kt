package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

@Composable
internal fun HomeDestination(
    bottomBarPadding: PaddingValues,
    navigationActions: BirdyNavigationActions,
) {
    BottomBarDestination(bottomBarPadding = bottomBarPadding) {
        // HomeScreenContent holds only the actions, so no state is lost on recomposition.
        HomeScreenContent(navigationActions = navigationActions)
    }
}
