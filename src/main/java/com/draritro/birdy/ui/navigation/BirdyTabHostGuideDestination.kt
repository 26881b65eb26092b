package com.draritro.birdy.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.guide.GuideScreen
import com.draritro.birdy.ui.guide.GuideViewModel
import kotlin.reflect.KFunction

/**
 * Callbacks arrive as KFunction references and are cast to plain function types only when this
 * destination is composed.
 */
internal class BirdyTabHostGuideDestination(
    private val bottomBarPadding: PaddingValues,
    private val guideViewModel: GuideViewModel?,
    private val openSpeciesSummary: KFunction<Unit>,
    private val openLifeList: KFunction<Unit>,
    private val openBirdGuide: KFunction<Unit>,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        BottomBarDestination(bottomBarPadding) {
            // Each cast checks arity only, so a reference with another parameter count throws
            // ClassCastException here; a null guideViewModel fails checkNotNull.
            GuideScreen(
                onOpenSpecies = openSpeciesSummary as (String) -> Unit,
                onOpenLifeList = openLifeList as () -> Unit,
                viewModel = checkNotNull(guideViewModel),
                onOpenBirdGuide = openBirdGuide as (String) -> Unit,
            )
        }
    }
}
