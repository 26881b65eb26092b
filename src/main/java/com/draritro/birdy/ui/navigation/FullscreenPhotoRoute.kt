package com.draritro.birdy.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class FullscreenPhotoRoute(private val navigationActions: BirdyNavigationActions) {
    @Composable
    fun AnimatedContentScope.FullscreenPhotoScreen(backStackEntry: NavBackStackEntry) {
        val identifier = backStackEntry.arguments?.getString("identifier") ?: return
        // Optional, unlike identifier: a missing video leaves videoId null instead of returning
        // early.
        val video = backStackEntry.arguments?.getString("video")
        val onBack: () -> Unit = { navigationActions.navigateUp(backStackEntry) }
        // Qualified so the call doesn't resolve to this same-named member.
        com.draritro.birdy.ui.detail.FullscreenPhotoScreen(identifier = identifier, videoId = video, onBack = onBack)
    }
}
