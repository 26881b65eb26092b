/*
 * Wires HomeScreen's four callbacks to BirdyNavigationActions method references, so each home
 * action opens its destination without the screen knowing the navigation layer.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import com.draritro.birdy.ui.home.HomeScreen

@Composable
internal fun HomeScreenContent(
    navigationActions: BirdyNavigationActions,
) {
    HomeScreen(
        onOpenDayDetail = navigationActions::openDayDetail,
        onOpenIdentify = navigationActions::openQuickIdentify,
        onOpenImport = navigationActions::openImport,
        onContinueImport = navigationActions::resumeImport,
    )
}
