/*
 * Holds one navigation controller per bottom tab and keeps every tab's screen tree composed while
 * only the selected one is shown. rememberBirdyTabState builds the controllers and restores the
 * selected tab and first-visit history through rememberSaveable. It wraps them in a BirdyTabState
 * whose selectTab is the single place that changes both values. RetainedTabBranch wraps each tab's
 * content: it hides and un-places inactive tabs and gives each tab a lifecycle and back dispatcher
 * chosen from the parent's and the isActive flag.
 */
package com.draritro.birdy.ui.navigation

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.draritro.birdy.service.benchmark.PerformanceTrace

/**
 * The selection and visited states are owned by the caller, and this object only reads and writes
 * them. Every route used with it must be a key of controllers, or getValue throws.
 */
class BirdyTabState(
    val controllers: Map<String, NavHostController>,
    selection: MutableState<String>,
    visited: MutableState<List<String>>
) {
    private val selection = selection
    private val visited = visited
    /**
     * Built once, at construction, for each tab. Each one is bound to its tab's controller and
     * route and is given selectTab so navigation inside a tab can switch tabs.
     */
    private val actions: Map<String, BirdyNavigationActions> =
        controllers.mapValues { (route, controller) ->
            BirdyNavigationActions(
                navController = controller,
                owningTab = route,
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

    /**
     * Selecting the current tab again pops its back stack down to the entry whose route equals the
     * tab name, keeping that entry. Selecting another tab adds it to visited on the first visit
     * only, so taps on home, guide, home, profile leave [home, guide, profile].
     */
    fun selectTab(route: String) {
        // An unknown route throws IllegalArgumentException before any trace mark or state change.
        require(route in controllers)
        PerformanceTrace.mark("tab.tap.$route")
        if (route == selectedTab) {
            controllers.getValue(route).popBackStack(route, inclusive = false, saveState = false)
            return
        }

        if (route !in visited.value) {
            visited.value = visited.value + route
        }
        selection.value = route
    }
}

@Composable
fun rememberBirdyTabState(): BirdyTabState {
    val homeNavController = rememberNavController()
    val guideNavController = rememberNavController()
    val profileNavController = rememberNavController()

    val activeTab = rememberSaveable { mutableStateOf("home") }
    val recentTabs = rememberSaveable { mutableStateOf(listOf("home")) }

    // A restored "map" tab falls back to home and is dropped from the tab history.
    if (activeTab.value == "map") {
        activeTab.value = "home"
    }
    if (recentTabs.value.contains("map")) {
        recentTabs.value = recentTabs.value.filter { it != "map" }
    }

    // Keyed on the three controllers, so the same BirdyTabState survives recomposition and is
    // rebuilt only if a controller instance changes.
    return remember(homeNavController, guideNavController, profileNavController) {
        BirdyTabState(
            mapOf(
                "home" to homeNavController,
                "guide" to guideNavController,
                "profile" to profileNavController,
            ),
            activeTab,
            recentTabs,
        )
    }
}

/**
 * Keeps a tab's Compose subtree alive while it is inactive, without placing it or exposing its
 * semantics, and re-points its lifecycle and back dispatcher during tab switches.
 */
@Composable
internal fun RetainedTabBranch(
    isActive: Boolean,
    content: @Composable () -> Unit,
) {
    val parentLifecycleOwner = LocalLifecycleOwner.current
    // Throws IllegalStateException when no back dispatcher owner is provided above this branch.
    val parentBackOwner = checkNotNull(LocalOnBackPressedDispatcherOwner.current)
    val tabLifecycleOwner = remember { TabLifecycleOwner() }
    // A new dispatcher that is not connected to the system back button. Back callbacks that an
    // inactive tab's content registers land here and are not reached by system back presses.
    val inactiveBackOwner =
        remember(tabLifecycleOwner) {
            object : OnBackPressedDispatcherOwner {
                override val onBackPressedDispatcher = OnBackPressedDispatcher()

                override val lifecycle: Lifecycle
                    get() = tabLifecycleOwner.lifecycle
            }
        }

    // Runs after each successful composition, so the tab's lifecycle owner has the current
    // isActive before it syncs with the parent's state.
    SideEffect {
        tabLifecycleOwner.active = isActive
        tabLifecycleOwner.sync(parentLifecycleOwner.lifecycle.currentState)
    }

    // Re-syncs on every parent lifecycle event. On disposal the tab's lifecycle is forced to
    // DESTROYED, so observers inside the tab stop when the branch leaves composition.
    DisposableEffect(parentLifecycleOwner, tabLifecycleOwner) {
        val observer =
            androidx.lifecycle.LifecycleEventObserver { _, _ ->
                tabLifecycleOwner.sync(parentLifecycleOwner.lifecycle.currentState)
            }
        parentLifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            parentLifecycleOwner.lifecycle.removeObserver(observer)
            tabLifecycleOwner.registry.currentState = androidx.lifecycle.Lifecycle.State.DESTROYED
        }
    }

    CompositionLocalProvider(
        LocalLifecycleOwner provides tabLifecycleOwner,
        LocalOnBackPressedDispatcherOwner provides if (isActive) parentBackOwner else inactiveBackOwner,
    ) {
        // Content is measured with the full constraints even when inactive, and
        // clearAndSetSemantics removes an inactive tab from the accessibility tree.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .then(if (isActive) Modifier else Modifier.clearAndSetSemantics {})
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        layout(placeable.width, placeable.height) {
                            // Inactive tabs keep their size but are not placed.
                            if (isActive) {
                                placeable.place(0, 0)
                            }
                        }
                    },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
