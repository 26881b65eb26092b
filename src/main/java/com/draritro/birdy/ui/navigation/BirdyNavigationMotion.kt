/*
 * Chooses Compose navigation animations from the source and target routes. forwardKind and popKind
 * classify a transition as a BirdyTransitionKind. enter and exit then turn that kind into the
 * animation for the incoming and the outgoing screen. Top-level tabs and a few listed routes
 * switch with no animation, modal routes fade, and all other routes slide horizontally while
 * fading.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

object BirdyNavigationMotion {
    const val HIERARCHICAL_DURATION_MILLIS: Int = 220
    const val MODAL_ENTER_DURATION_MILLIS: Int = 150
    const val MODAL_EXIT_DURATION_MILLIS: Int = 75

    /**
     * Also serves as the set of routes that openTopLevel in BirdyNavigationActions accepts.
     */
    val topLevelRoutes: Set<String> = setOf(
        BirdyRoute.Home.route,
        BirdyRoute.Map.route,
        BirdyRoute.Guide.route,
        BirdyRoute.Profile.route,
    )

    private val modalRoutes: Set<String> = setOf(
        BirdyRoute.LocationEditor.route,
        BirdyRoute.FullscreenPhoto.route,
    )

    /**
     * The checks run in order, so LifeList and DayDetail get no animation even though they are not
     * top-level. A null route falls through to HIERARCHICAL_FORWARD.
     */
    fun forwardKind(targetRoute: String?): BirdyTransitionKind = when {
        targetRoute == BirdyRoute.LifeList.route || targetRoute == BirdyRoute.DayDetail.route ->
            BirdyTransitionKind.NONE
        targetRoute in topLevelRoutes -> BirdyTransitionKind.NONE
        targetRoute in modalRoutes -> BirdyTransitionKind.MODAL_ENTER
        else -> BirdyTransitionKind.HIERARCHICAL_FORWARD
    }

    /**
     * A pop is unanimated only from LifeList back to Guide or between two top-level routes.
     * Leaving a modal fades, and every other pop, including one with null routes, slides backward.
     */
    fun popKind(initialRoute: String?, targetRoute: String?): BirdyTransitionKind = when {
        initialRoute == BirdyRoute.LifeList.route && targetRoute == BirdyRoute.Guide.route ->
            BirdyTransitionKind.NONE
        initialRoute in topLevelRoutes && targetRoute in topLevelRoutes -> BirdyTransitionKind.NONE
        initialRoute in modalRoutes -> BirdyTransitionKind.MODAL_EXIT
        else -> BirdyTransitionKind.HIERARCHICAL_BACKWARD
    }

    fun enter(kind: BirdyTransitionKind): EnterTransition = when (kind) {
        BirdyTransitionKind.NONE -> EnterTransition.None
        // On a 1000 px wide screen, the new screen starts 200 px to the right, slides in over 220
        // ms and fades in over 140 ms.
        BirdyTransitionKind.HIERARCHICAL_FORWARD -> slideInHorizontally(
            animationSpec = tween(HIERARCHICAL_DURATION_MILLIS, easing = FastOutSlowInEasing),
            initialOffsetX = { fullWidth -> fullWidth / 5 },
        ) + fadeIn(animationSpec = tween(HIERARCHICAL_DURATION_MILLIS - 80, easing = LinearEasing))
        // Mirrors the forward case but starts 200 px to the left.
        BirdyTransitionKind.HIERARCHICAL_BACKWARD -> slideInHorizontally(
            animationSpec = tween(HIERARCHICAL_DURATION_MILLIS, easing = FastOutSlowInEasing),
            initialOffsetX = { fullWidth -> -fullWidth / 5 },
        ) + fadeIn(animationSpec = tween(HIERARCHICAL_DURATION_MILLIS - 80, easing = LinearEasing))
        BirdyTransitionKind.MODAL_ENTER -> fadeIn(
            animationSpec = tween(MODAL_ENTER_DURATION_MILLIS, easing = LinearEasing),
        )
        // When a modal closes, the screen revealed underneath fades in over the 75 ms modal exit
        // duration.
        BirdyTransitionKind.MODAL_EXIT -> fadeIn(
            animationSpec = tween(MODAL_EXIT_DURATION_MILLIS, easing = LinearEasing),
        )
    }

    fun exit(kind: BirdyTransitionKind): ExitTransition = when (kind) {
        BirdyTransitionKind.NONE -> ExitTransition.None
        // The outgoing screen drifts only a tenth of the width, 100 px left on a 1000 px screen.
        // It fades out in 120 ms, so it disappears before the 220 ms slide ends.
        BirdyTransitionKind.HIERARCHICAL_FORWARD -> slideOutHorizontally(
            animationSpec = tween(HIERARCHICAL_DURATION_MILLIS, easing = FastOutSlowInEasing),
            targetOffsetX = { fullWidth -> -fullWidth / 10 },
        ) + fadeOut(animationSpec = tween(HIERARCHICAL_DURATION_MILLIS - 100, easing = LinearEasing))
        BirdyTransitionKind.HIERARCHICAL_BACKWARD -> slideOutHorizontally(
            animationSpec = tween(HIERARCHICAL_DURATION_MILLIS, easing = FastOutSlowInEasing),
            targetOffsetX = { fullWidth -> fullWidth / 5 },
        ) + fadeOut(animationSpec = tween(HIERARCHICAL_DURATION_MILLIS - 100, easing = LinearEasing))
        // When a modal opens, the screen beneath it fades out over 75 ms.
        BirdyTransitionKind.MODAL_ENTER -> fadeOut(
            animationSpec = tween(MODAL_EXIT_DURATION_MILLIS, easing = LinearEasing),
        )
        BirdyTransitionKind.MODAL_EXIT -> fadeOut(
            animationSpec = tween(MODAL_EXIT_DURATION_MILLIS, easing = LinearEasing),
        )
    }
}
