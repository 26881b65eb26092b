package com.draritro.birdy.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.draritro.birdy.ui.import_.QuickIdentificationScreen

private class BirdyTabHostQuickIdentifyContent(
    private val navigationActions: BirdyNavigationActions,
    private val autoLaunchQuickIdentifyPicker: Boolean,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // onBack passes this entry so navigateUp acts on it. The auto-launch flag is fixed at
        // construction, and onAutoLaunchHandled does nothing, so nothing here clears it.
        QuickIdentificationScreen(
            onBack = { navigationActions.navigateUp(backStackEntry) },
            onSaveComplete = navigationActions::finishImport,
            onOpenBirdGuide = navigationActions::openBirdGuide,
            onAutoLaunchHandled = {},
            autoLaunchPickerOnOpen = autoLaunchQuickIdentifyPicker,
        )
    }
}
