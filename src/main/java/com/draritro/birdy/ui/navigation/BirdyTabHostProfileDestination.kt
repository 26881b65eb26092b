/*
 * Shows the profile tab inside the bottom-bar layout, passing through sign-out and routing the
 * import action to navigationActions.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draritro.birdy.ui.profile.ProfileScreen

@Composable
internal fun ProfileDestination(
    bottomBarPadding: PaddingValues,
    onSignOut: () -> Unit,
    navigationActions: BirdyNavigationActions,
) {
    BottomBarDestination(bottomBarPadding) {
        ProfileScreen(
            onSignOut = onSignOut,
            onOpenImport = remember(navigationActions) { { navigationActions.openImport() } },
        )
    }
}
