/*
 * Shows the import tab inside the bottom-bar layout and wires ImportScreen's back, finish,
 * species-summary and membership callbacks to navigationActions.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.import_.ImportScreen

@Composable
internal fun ImportDestination(
    bottomBarPadding: PaddingValues,
    navigationActions: BirdyNavigationActions,
    backStackEntry: NavBackStackEntry,
) {
    BottomBarDestination(bottomBarPadding = bottomBarPadding) {
        // The two lambdas are remembered, keyed on what they capture, so recomposition reuses the
        // same instance until navigationActions or backStackEntry changes; the method references
        // are passed directly.
        ImportScreen(
            onBackClick = remember(
                key1 = navigationActions,
                key2 = backStackEntry,
            ) {
                {
                    // Captures backStackEntry, which is why it is a remember key here, while the
                    // species lambda needs only navigationActions.
                    navigationActions.navigateUp(backStackEntry)
                }
            },
            onOpenPendingImport = navigationActions::finishImport,
            onOpenSpeciesSummary = remember(
                key1 = navigationActions,
            ) {
                { latinName ->
                    navigationActions.openSpeciesSummary(latinName)
                }
            },
            onOpenMembership = navigationActions::openMembershipFromImport,
        )
    }
}
