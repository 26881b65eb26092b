/*
 * Shows the guide tab inside the bottom-bar layout, passing GuideScreen its view model and three
 * navigation callbacks.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.draritro.birdy.ui.guide.GuideScreen
import com.draritro.birdy.ui.guide.GuideViewModel
import kotlin.reflect.KFunction

@Suppress("UNCHECKED_CAST")
@Composable
internal fun GuideDestination(
    bottomBarPadding: PaddingValues,
    guideViewModel: GuideViewModel?,
    openSpeciesSummary: KFunction<Unit>,
    openLifeList: KFunction<Unit>,
    openBirdGuide: KFunction<Unit>,
) {
    BottomBarDestination(bottomBarPadding) {
        // checkNotNull throws IllegalStateException on a null view model, so this requires one;
        // each unchecked cast needs a reference whose arity matches, one String for species and
        // bird guide, none for life list.
        GuideScreen(
            onOpenSpecies = openSpeciesSummary as (String) -> Unit,
            onOpenLifeList = openLifeList as () -> Unit,
            viewModel = checkNotNull(guideViewModel),
            onOpenBirdGuide = openBirdGuide as (String) -> Unit,
        )
    }
}
