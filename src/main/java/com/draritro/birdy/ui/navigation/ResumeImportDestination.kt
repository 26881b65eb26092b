/*
 * Reads the pending import selection once for this back stack entry. It then either shows the
 * import content inside the bottom bar layout or, when nothing is pending, navigates up from this
 * entry.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

import com.draritro.birdy.BirdyApp

/** Reopens the import screen with the selection saved by an unfinished import. */
@Composable
internal fun ResumeImportDestination(
    navigationActions: BirdyNavigationActions,
    bottomBarPadding: PaddingValues,
    backStackEntry: NavBackStackEntry,
) {
    // Keyed on backStackEntry, so the store is read once per entry and later changes to its value
    // do not swap the selection shown.
    val selection = remember(backStackEntry) {
        BirdyApp.instance.pendingImportSelectionStore.selection.value
    }
    if (selection == null) {
        // Nothing pending to import, so leave this destination.
        LaunchedEffect(Unit) {
            // Keyed on Unit, this runs once while the branch stays composed, not on every
            // recomposition.
            navigationActions.navigateUp(backStackEntry)
        }
    } else {
        BottomBarDestination(
            bottomBarPadding = bottomBarPadding,
            content = {
                PendingImportContent(navigationActions, backStackEntry, selection)
            },
        )
    }
}
