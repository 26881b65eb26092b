/*
 * Reads a photo identifier and an optional video name from the back stack entry's arguments and
 * shows them in the fullscreen photo screen, whose dismissal navigates up from this entry.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.detail.FullscreenPhotoScreen

@Composable
internal fun FullscreenPhotoDestination(
    navigationActions: BirdyNavigationActions,
    backStackEntry: NavBackStackEntry,
) {
    // Without an identifier nothing is composed.
    val identifier = backStackEntry.arguments?.getString("identifier") ?: return
    // Optional, unlike identifier: a missing video leaves videoName null instead of returning
    // early.
    val video = backStackEntry.arguments?.getString("video")
    val onBack: () -> Unit = { navigationActions.navigateUp(backStackEntry) }
    FullscreenPhotoScreen(identifier = identifier, videoName = video, onDismiss = onBack)
}
