package com.draritro.birdy.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.profile.ProfileScreen

internal class BirdyTabHostProfileDestination(
    private val bottomBarPadding: PaddingValues,
    private val onSignOut: () -> Unit,
    private val navigationActions: BirdyNavigationActions,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // BottomBarDestination applies the shared bottom bar padding around the screen.
        BottomBarDestination(bottomBarPadding) {
            // The import callback is remembered per navigationActions, keeping one lambda instance
            // across recompositions.
            ProfileScreen(
                onSignOut = onSignOut,
                onOpenImport = remember(navigationActions) { { } },
            )
        }
    }
}
