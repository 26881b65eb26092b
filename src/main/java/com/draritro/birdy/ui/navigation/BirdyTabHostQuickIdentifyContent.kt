package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.draritro.birdy.ui.import_.QuickIdentificationScreen

@Composable
internal fun QuickIdentifyDestination(
    navigationActions: BirdyNavigationActions,
    autoLaunchQuickIdentifyPicker: Boolean,
    backStackEntry: NavBackStackEntry,
) {
    // onNavigateUp passes this entry so navigateUp acts on it. The auto-launch flag is fixed by
    // the caller.
    QuickIdentificationScreen(
        onNavigateUp = { navigationActions.navigateUp(backStackEntry) },
        onSaveComplete = navigationActions::finishImport,
        onOpenBirdGuide = navigationActions::openBirdGuide,
        onOpenMembership = navigationActions::openMembership,
        autoLaunchPicker = autoLaunchQuickIdentifyPicker,
    )
}
