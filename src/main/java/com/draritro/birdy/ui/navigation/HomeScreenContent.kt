package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import com.draritro.birdy.ui.home.HomeScreen

/**
 * Passes each HomeScreen callback straight to a navigation action, so the screen itself holds no
 * navigation logic.
 */
internal class HomeScreenContent(
    private val navigationActions: BirdyNavigationActions,
) {
    @Composable
    operator fun invoke() {
        HomeScreen(
            onCaptureSpecies = navigationActions::openCamera,
            onViewLifeList = navigationActions::openLifeList,
            onViewDiaryRecord = navigationActions::openRecordDetail,
            onViewUserProfile = navigationActions::openUserProfile,
        )
    }
}
