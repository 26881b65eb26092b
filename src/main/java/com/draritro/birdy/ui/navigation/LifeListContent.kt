package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.lifelist.LifeListScreen
import com.draritro.birdy.ui.lifelist.LifeListViewModel

internal class LifeListContent(
    private val navigationActions: BirdyNavigationActions,
    private val entry: NavBackStackEntry,
    private val openSpeciesSummary: (String) -> Unit,
    private val lifeListViewModel: LifeListViewModel,
) {
    @Composable
    operator fun invoke() {
        // Back hands this screen's own back-stack entry to navigateUp. The view model is supplied
        // from outside and is never created here.
        LifeListScreen(
            onBack = { navigationActions.navigateUp(entry) },
            onOpenSpeciesSummary = openSpeciesSummary,
            viewModel = lifeListViewModel
        )
    }
}
