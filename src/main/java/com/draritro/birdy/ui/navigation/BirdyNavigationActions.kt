/*
 * Routes navigation requests onto a NavController and tracks which top-level tab each screen
 * belongs to. When a screen is pushed, it is tagged in its saved state with the tab that was
 * selected at the time. topLevelFor reads that tag back and falls back to a fixed route-to-tab
 * mapping. Tab switches go to an injected callback when one is given, otherwise to the controller
 * with state saving and restoring.
 */
package com.draritro.birdy.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination

class BirdyNavigationActions(
    private val navController: NavController,
    private val owningTab: String? = null,
    private val onSelectTab: ((String) -> Unit)? = null,
) {
    fun navigateUp(from: NavBackStackEntry): Boolean = navController.navigateUpSafely(from)

    /**
     * The tab is resolved in this order: the fixed owningTab, then the tag written by push, then
     * the route mapping. A null entry or an unlisted route yields Home, so an untagged DayDetail
     * entry maps to Home.
     */
    fun topLevelFor(entry: NavBackStackEntry?): String {
        owningTab?.let { return it }
        val entryTab = entry?.savedStateHandle?.get<String>("birdy_parent_tab")
        if (entryTab != null) return entryTab
        return when (entry?.destination?.route) {
            BirdyRoute.Guide.route,
            BirdyRoute.SpeciesSummary.route,
            BirdyRoute.LifeList.route,
            -> BirdyRoute.Guide.route

            BirdyRoute.Map.route -> BirdyRoute.Map.route
            BirdyRoute.Profile.route,
            BirdyRoute.Membership.route,
            -> BirdyRoute.Profile.route

            else -> BirdyRoute.Home.route
        }
    }

    fun selectedTopLevel(): String = topLevelFor(navController.currentBackStackEntry)

    /**
     * The owner is read before navigate because afterwards the current entry is the new screen.
     * Tagging that screen lets later pushes inherit the same tab, so a detail opened from Map and
     * anything opened from it stay under Map.
     */
    private fun push(route: String) {
        val owner = selectedTopLevel()
        navController.navigate(route)
        navController.currentBackStackEntry?.savedStateHandle?.set("birdy_parent_tab", owner)
    }

    fun openTopLevel(route: String) {
        // Throws IllegalArgumentException for any route not in topLevelRoutes.
        require(route in BirdyNavigationMotion.topLevelRoutes)
        val onSelectTab = onSelectTab
        if (onSelectTab != null) {
            onSelectTab(route)
        } else if (route == selectedTopLevel()) {
            navController.popBackStack(route, inclusive = false)
        } else {
            // Switching tabs pops down to the graph start, saving the stack being left, and
            // restores the target tab's saved stack. launchSingleTop prevents a duplicate copy of
            // the tab root.
            navController.navigate(route) {
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    fun openDiaryRecordDetail(recordIds: List<Long>) {
        push(BirdyRoute.DiaryRecordDetail.create(recordIds))
    }

    fun openDayDetail(dateMillis: Long) {
        push(BirdyRoute.DayDetail.create(dateMillis))
    }

    fun openSpeciesDetail(birdId: Long) {
        push(BirdyRoute.SpeciesDetail.create(birdId))
    }

    fun openRecordEditor(birdId: Long) {
        push(BirdyRoute.RecordEditor.create(birdId))
    }

    fun openImport() {
        push(BirdyRoute.Import.route)
    }

    fun resumeImport() {
        push(BirdyRoute.ResumeImport.route)
    }

    fun openQuickIdentify() {
        push(BirdyRoute.QuickIdentify.route)
    }

    fun openMembership() {
        push(BirdyRoute.Membership.route)
    }

    fun openMembershipFromImport() {
        push(BirdyRoute.MembershipFromImport.route)
    }

    fun openLifeList() {
        push(BirdyRoute.LifeList.route)
    }

    fun openSpeciesSummary(latinName: String) {
        push(BirdyRoute.SpeciesSummary.create(latinName))
    }

    fun openBirdGuide(latinName: String) {
        push(BirdyRoute.BirdGuide.create(latinName))
    }

    fun openLocationEditor(birdId: Long) {
        push(BirdyRoute.LocationEditor.create(birdId))
    }

    fun openFullscreenPhoto(identifier: String, videoFilename: String? = null) {
        push(BirdyRoute.FullscreenPhoto.create(identifier, videoFilename))
    }

    /**
     * Removes everything above Home, keeps Home, then shows the saved day. This entry is not
     * tagged, so topLevelFor maps it to Home.
     */
    fun finishImport(savedDateMillis: Long) {
        navController.navigate(BirdyRoute.DayDetail.create(savedDateMillis)) {
            popUpTo(BirdyRoute.Home.route) { inclusive = false }
        }
    }
}
