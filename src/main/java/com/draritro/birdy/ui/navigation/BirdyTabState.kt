package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import androidx.navigation.NavHostController

import com.draritro.birdy.service.benchmark.PerformanceTrace

class BirdyTabState(
    val controllers: Map<String, NavHostController>,
    selection: MutableState<String>,
    visited: MutableState<List<String>>
) {
    private val selection = selection
    private val visited = visited
    private val actions: Map<String, BirdyNavigationActions> =
        controllers.mapValues { (route, controller) ->
            BirdyNavigationActions(
                navController = controller,
                rootRoute = route,
                onSelectTab = ::selectTab
            )
        }

    val selectedTab: String get() = selection.value
    val visitedTabs: List<String> get() = visited.value
    val activeController: NavHostController
        get() = controllers.getValue(selectedTab)

    fun actionsFor(route: String): BirdyNavigationActions =
        actions.getValue(route)

    val activeActions: BirdyNavigationActions
        get() = actionsFor(selectedTab)

    fun selectTab(route: String) {
        // An unknown route throws IllegalArgumentException before anything is traced or changed.
        require(route in controllers)
        PerformanceTrace.mark("tab.tap.$route")
        if (route == selectedTab) {
            // Tapping the selected tab again pops its stack back to the tab's root entry, which
            // stays, and saves no state for the popped entries.
            controllers.getValue(route).popBackStack(route, inclusive = false, saveState = false)
            return
        }

        // Visited tabs keep first-visit order and never hold duplicates.
        if (route !in visited.value) {
            visited.value = visited.value + route
        }
        selection.value = route
    }
}
