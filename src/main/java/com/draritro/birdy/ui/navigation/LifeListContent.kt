/*
 * Connects LifeListScreen to navigation: up navigation is bound to the given back stack entry,
 * opening a species goes to the caller's callback, and the caller supplies the view model.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.lifelist.LifeListScreen
import com.draritro.birdy.ui.lifelist.LifeListViewModel

@Composable
internal fun LifeListContent(
    navigationActions: BirdyNavigationActions,
    entry: NavBackStackEntry,
    openSpeciesSummary: (String) -> Unit,
    lifeListViewModel: LifeListViewModel,
) {
    LifeListScreen(
        onNavigateUp = { navigationActions.navigateUp(entry) },
        onOpenSpeciesSummary = openSpeciesSummary,
        model = lifeListViewModel
    )
}
