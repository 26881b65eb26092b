/*
 * Shows ImportScreen for a pending import selection without the bottom-bar wrapper, reusing the
 * import tab's callbacks.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.service.photo.PendingImportSelection
import com.draritro.birdy.ui.import_.ImportScreen

@Composable
internal fun PendingImportContent(
    navigationActions: BirdyNavigationActions,
    backStackEntry: NavBackStackEntry,
    pending: PendingImportSelection,
) {
    // Unlike the import tab, this passes pending.uris as preselected items and sets obscureContent
    // to true; the capturing lambdas are remembered, keyed on what they capture, to stay stable
    // across recompositions.
    ImportScreen(
        onBackClick = remember(navigationActions, backStackEntry) { { navigationActions.navigateUp(backStackEntry) } },
        onOpenPendingImport = navigationActions::finishImport,
        selectedUris = pending.uris,
        obscureContent = true,
        onOpenSpeciesSummary = remember(navigationActions) { { navigationActions.openSpeciesSummary(it) } },
        onOpenMembership = navigationActions::openMembershipFromImport,
    )
}
