/*
 * Suspending wrapper that forwards a navigate-up request for one back stack entry to
 * navigationActions.
 */
package com.draritro.birdy.ui.navigation

import androidx.navigation.NavBackStackEntry

internal suspend fun birdyTabHostNavigateUp(
    navigationActions: BirdyNavigationActions,
    backStackEntry: NavBackStackEntry,
) {
    navigationActions.navigateUp(backStackEntry)
}
