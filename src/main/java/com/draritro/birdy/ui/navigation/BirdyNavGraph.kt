/*
 * Sets up the app's top-level navigation. A counter-keyed login gate chooses between the phone
 * login screen and the main content. The main content sits inside a fullscreen-photo overlay host
 * and a privacy consent gate, then a Scaffold with a floating bottom bar and one NavHost per tab
 * the user has visited. BirdyTabState supplies the selected tab, a controller and action set per
 * tab, and the list of visited tabs. The active controller's current and visible entries decide
 * which tab item is highlighted and whether the bar shows. The life-list and guide view models are
 * created once here and passed to every tab host.
 */
package com.draritro.birdy.ui.navigation

import androidx.activity.compose.LocalFullyDrawnReporterOwner
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.service.backend.BackendSessionGate
import com.draritro.birdy.ui.auth.PhoneLoginScreen
import com.draritro.birdy.ui.auth.PhoneLoginViewModel
import com.draritro.birdy.ui.detail.FullscreenPhotoOverlayHost
import com.draritro.birdy.ui.guide.GuideViewModel
import com.draritro.birdy.ui.guide.readSavedGuideFilters
import com.draritro.birdy.ui.lifelist.LifeListViewModel
import com.draritro.birdy.ui.profile.MembershipScreen
import com.draritro.birdy.ui.privacy.PrivacyConsentGate
import com.draritro.birdy.ui.theme.BirdyColors

const val EDITED_RECORD_ID_KEY = "edited_record_id"
const val RECORD_UPDATED_COUNT_KEY = "record_updated_count"

/** 这些路由显示时不显示底部导航。 */
private val routesWithoutBottomBar = listOf(
    BirdyRoute.QuickIdentify.route,
    BirdyRoute.LocationEditor.route,
    BirdyRoute.FullscreenPhoto.route,
    BirdyRoute.Membership.route,
    BirdyRoute.MembershipFromImport.route,
)

/**
 * The order of this list is the left-to-right order in the bar. Each route string is what the bar
 * hands to onNavigate when that item is tapped, and the same string is compared with the selected
 * route to highlight the item.
 */
private val tabs = listOf(
    BottomNavItem("home", R.string.tab_diary, Icons.Filled.DateRange, Icons.Outlined.DateRange),
    BottomNavItem("guide", R.string.tab_birds, Icons.Filled.List, Icons.Outlined.List),
    BottomNavItem("profile", R.string.tab_profile, Icons.Filled.Person, Icons.Outlined.Person)
)

/** 当前路由或可见栈内出现任一上述路由时，隐藏底部导航 */
fun shouldShowBottomBar(currentRoute: String?, visibleRoutes: Iterable<String>): Boolean {
    // Lazily yields the current route first and then the visible routes, so none() stops at the
    // first match. For example, current "home" with visible routes [home, QuickIdentify] gives
    // false. A null current route with no visible routes gives true.
    val all = sequence {
        currentRoute?.let { yield(it) }
        yieldAll(visibleRoutes)
    }
    return all.none { it in routesWithoutBottomBar }
}

@Composable
fun BirdyNavGraph() {
    // The session store is read directly rather than observed, so canEnterApp is only recomputed
    // when loginGate changes.
    val sessionStore = BirdyApp.instance.backendSessionStore
    // Created above the gate so the same instance serves the login screen and the sign-out path in
    // the content branch.
    val loginViewModel: PhoneLoginViewModel = viewModel(factory = PhoneLoginViewModel.Factory())
    var loginGate by remember { mutableIntStateOf(0) }
    // remember(loginGate) caches the answer. Bumping the counter after login or sign-out is what
    // makes the store be read again; without that, the screen would stay on its old branch.
    val canEnterApp = remember(loginGate) {
        BackendSessionGate.canEnterApp(
            sessionStore.isLoggedIn,
            sessionStore.sessionToken,
            false,
        )
    }

    if (!canEnterApp) {
        PhoneLoginScreen(
            onLoginComplete = { loginGate++ },
            model = loginViewModel,
        )
    } else {
        // In onSignOut, signOut() runs before the counter is bumped, so the gate re-reads the
        // store only after the view model's sign-out call has returned.
        BirdyNavigationContent(
            onSignOut = {
                loginViewModel.signOut()
                loginGate++
            },
        )
    }
}

@Composable
fun BirdyNavigationContent(
    onSignOut: () -> Unit = {},
    tabState: BirdyTabState = rememberBirdyTabState(),
    autoLaunchQuickIdentifyPicker: Boolean = true,
) {
    // Wraps the whole window content, bottom bar included, so the overlay is not limited by the
    // Scaffold's padding.
    FullscreenPhotoOverlayHost {
        BirdyNavigationContentInWindow(
            onSignOut = onSignOut,
            tabState = tabState,
            autoLaunchQuickIdentifyPicker = autoLaunchQuickIdentifyPicker,
        )
    }
}

@Composable
private fun BirdyNavigationContentInWindow(
    onSignOut: () -> Unit,
    tabState: BirdyTabState,
    autoLaunchQuickIdentifyPicker: Boolean,
) {
    // Only the unread flag of this state is used; it drives the red dot and the accessibility
    // state on the profile tab.
    val updateUiState by BirdyApp.instance.appUpdates.state.collectAsStateWithLifecycle()
    val selectedTab = tabState.selectedTab
    val navBackStackEntry by tabState.activeController.currentBackStackEntryAsState()
    // visibleEntries can include entries that are still animating in or out. This keeps the bar
    // hidden for the whole transition to or from a screen listed in routesWithoutBottomBar.
    val backStackEntries by tabState.activeController.visibleEntries.collectAsStateWithLifecycle()
    // Before the active NavHost has set its graph there is no entry, so the selected tab name
    // stands in as the route. That keeps the matching tab highlighted on first frame.
    val currentRoute = navBackStackEntry?.destination?.route ?: selectedTab

    val app = BirdyApp.instance
    // Requested at this level so every tab host receives the same instance rather than one per
    // tab.
    val lifeListViewModel: LifeListViewModel = viewModel(
        factory = LifeListViewModel.Factory(app.birdRepository, app.birdChecklist)
    )
    // Becomes true once the fully-drawn reporter fires. With no reporter owner in the composition
    // it stays false, and the guide model then waits for a visit to the guide tab.
    var firstDrawComplete by remember { mutableStateOf(false) }
    val fullyDrawnReporter = LocalFullyDrawnReporterOwner.current?.fullyDrawnReporter
    // Keyed on the reporter, so a new reporter gets its own listener, and the listener is removed
    // when this leaves the composition or the key changes.
    DisposableEffect(fullyDrawnReporter) {
        val listener: () -> Unit = { firstDrawComplete = true }
        fullyDrawnReporter?.addOnReportDrawnListener(listener)
        onDispose { fullyDrawnReporter?.removeOnReportDrawnListener(listener) }
    }
    // 首帧绘制完成或已访问过图鉴 Tab 后才创建图鉴 ViewModel。
    val guideViewModel: GuideViewModel? = if (firstDrawComplete || "guide" in tabState.visitedTabs) {
        // viewModel() returns the stored instance on later calls, so once created the guide model
        // survives recompositions. The factory, and with it the saved filters read here, is only
        // used for that first creation.
        viewModel<GuideViewModel>(
            factory = GuideViewModel.Factory(
                app.birdRepository,
                app.birdGuide,
                app.birdChecklist,
                readSavedGuideFilters(app),
            )
        )
    } else {
        // Until then GuideDestination receives null and has to cope without a model.
        null
    }

    PrivacyConsentGate {
        Scaffold(
            bottomBar = {
                BirdyBottomBar(
                    selectedRoute = currentRoute,
                    onNavigate = { route -> tabState.selectTab(route) },
                    visible = shouldShowBottomBar(currentRoute, backStackEntries.mapNotNull { it.destination.route }),
                    hasUnreadUpdate = updateUiState.unread,
                )
            },
        ) { paddingValues ->
            // One host per visited tab: NavHost hands its controller a lifecycle only once, so the
            // tabs' controllers can't take turns in one host. Only the selected branch is placed.
            tabState.visitedTabs.forEach { tab ->
                key(tab) {
                    // key(tab) ties each branch's composition state to its tab name. That way,
                    // adding a newly visited tab does not shift the state of tabs already
                    // composed.
                    RetainedTabBranch(isActive = tab == selectedTab) {
                        // getValue throws if a visited tab has no controller, so visitedTabs must
                        // only ever hold keys present in controllers.
                        BirdyTabHost(
                            selectedTab = tab,
                            rootController = tabState.controllers.getValue(tab),
                            actions = tabState.actionsFor(tab),
                            guideViewModel = guideViewModel,
                            lifeListViewModel = lifeListViewModel,
                            onSignOut = onSignOut,
                            autoLaunchQuickIdentifyPicker = autoLaunchQuickIdentifyPicker,
                            paddingValues = paddingValues,
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun BirdyTabHost(
    selectedTab: String,
    rootController: NavHostController,
    actions: BirdyNavigationActions,
    guideViewModel: GuideViewModel?,
    lifeListViewModel: LifeListViewModel,
    onSignOut: () -> Unit,
    autoLaunchQuickIdentifyPicker: Boolean,
    paddingValues: PaddingValues,
) {
    val rootEntry by rootController.currentBackStackEntryAsState()
    // Falls back to the tab name while this controller has no entry. It is used only to choose the
    // background below.
    val rootRoute = rootEntry?.destination?.route ?: selectedTab
    // Bound references to the tab's actions are passed on to the guide and life-list destinations
    // as plain callbacks.
    val openSpeciesDetail = actions::openSpeciesDetail
    val openSpeciesSummary = actions::openSpeciesSummary
    val openLifeList = actions::openLifeList
    val openBirdGuide = actions::openBirdGuide
    // startDestination is the tab name itself, so every tab name must equal one of the routes
    // registered in this graph.
    NavHost(
        navController = rootController,
        startDestination = selectedTab,
        modifier = Modifier
            .fillMaxSize()
            .background(if (rootRoute == BirdyRoute.Map.route) Color.Transparent else BirdyColors.background),
        enterTransition = {
            if (actions.topLevelFor(initialState) != actions.topLevelFor(targetState)) {
                // Moving between destinations that topLevelFor maps to different sections switches
                // instantly. Only moves within one section animate.
                EnterTransition.None
            } else {
                // Forward animations pick their kind from the target route alone.
                BirdyNavigationMotion.enter(BirdyNavigationMotion.forwardKind(targetState.destination.route))
            }
        },
        exitTransition = {
            if (actions.topLevelFor(initialState) != actions.topLevelFor(targetState)) {
                ExitTransition.None
            } else {
                BirdyNavigationMotion.exit(BirdyNavigationMotion.forwardKind(targetState.destination.route))
            }
        },
        popEnterTransition = {
            if (actions.topLevelFor(initialState) != actions.topLevelFor(targetState)) {
                EnterTransition.None
            } else {
                // Pop animations pick their kind from both the route being left and the route
                // returned to.
                BirdyNavigationMotion.enter(
                    BirdyNavigationMotion.popKind(
                        initialState.destination.route,
                        targetState.destination.route
                    )
                )
            }
        },
        popExitTransition = {
            if (actions.topLevelFor(initialState) != actions.topLevelFor(targetState)) {
                ExitTransition.None
            } else {
                BirdyNavigationMotion.exit(
                    BirdyNavigationMotion.popKind(
                        initialState.destination.route,
                        targetState.destination.route
                    )
                )
            }
        }
    ) {
        composable(BirdyRoute.Home.route) {
            HomeDestination(bottomBarPadding = paddingValues, navigationActions = actions)
        }
        composable(BirdyRoute.Map.route) {
            // The map screen gets the raw controller instead of the action set, so it navigates
            // with the controller directly.
            MapDestination(navController = rootController)
        }
        composable(BirdyRoute.Guide.route) {
            GuideDestination(
                bottomBarPadding = paddingValues,
                guideViewModel = guideViewModel,
                openSpeciesSummary = openSpeciesSummary,
                openLifeList = openLifeList,
                openBirdGuide = openBirdGuide,
            )
        }
        composable(BirdyRoute.Profile.route) {
            ProfileDestination(
                bottomBarPadding = paddingValues,
                onSignOut = onSignOut,
                navigationActions = actions,
            )
        }
        composable(BirdyRoute.Import.route) {
            ImportDestination(bottomBarPadding = paddingValues, navigationActions = actions, backStackEntry = it)
        }
        composable(BirdyRoute.ResumeImport.route) {
            ResumeImportDestination(navigationActions = actions, bottomBarPadding = paddingValues, backStackEntry = it)
        }
        composable(BirdyRoute.QuickIdentify.route) {
            QuickIdentifyDestination(
                navigationActions = actions,
                autoLaunchQuickIdentifyPicker = autoLaunchQuickIdentifyPicker,
                backStackEntry = it,
            )
        }
        composable(BirdyRoute.LifeList.route) {
            LifeListDestination(
                bottomBarPadding = paddingValues,
                navigationActions = actions,
                openSpeciesSummary = openSpeciesSummary,
                lifeListViewModel = lifeListViewModel,
                entry = it,
            )
        }
        // recordIds arrives as one string argument; how it is split is left to the destination.
        composable(
            BirdyRoute.DiaryRecordDetail.route,
            arguments = listOf(navArgument("recordIds") { type = NavType.StringType })
        ) {
            DiaryRecordDetailDestination(bottomBarPadding = paddingValues, navigationActions = actions, entry = it)
        }
        composable(
            BirdyRoute.SpeciesDetail.route,
            arguments = listOf(navArgument("birdId") { type = NavType.LongType })
        ) {
            // tabRoute tells the species detail screen which tab's host it is running in, since
            // the same route can be opened under different tabs.
            SpeciesDetailDestination(
                navController = rootController,
                bottomBarPadding = paddingValues,
                navigationActions = actions,
                tabRoute = selectedTab,
                backStackEntry = it,
            )
        }
        composable(
            BirdyRoute.DayDetail.route,
            arguments = listOf(navArgument("dateMillis") { type = NavType.LongType })
        ) {
            DayDetailDestination(backStackEntry = it, bottomBarPadding = paddingValues, navigationActions = actions)
        }
        composable(
            BirdyRoute.RecordEditor.route,
            arguments = listOf(navArgument("birdId") { type = NavType.LongType })
        ) {
            RecordEditorDestination(
                backStackEntry = it,
                navController = rootController,
                bottomBarPadding = paddingValues,
                navigationActions = actions,
            )
        }
        composable(
            BirdyRoute.SpeciesSummary.route,
            arguments = listOf(navArgument("latinName") { type = NavType.StringType })
        ) {
            SpeciesSummaryDestination(bottomBarPadding = paddingValues, navigationActions = actions, backStackEntry = it)
        }
        composable(
            BirdyRoute.BirdGuide.route,
            arguments = listOf(navArgument("latinName") { type = NavType.StringType })
        ) {
            BirdGuideDestination(bottomBarPadding = paddingValues, navigationActions = actions, backStackEntry = it)
        }
        composable(
            BirdyRoute.LocationEditor.route,
            arguments = listOf(navArgument("birdId") { type = NavType.LongType })
        ) {
            LocationEditorDestination(navigationActions = actions, navController = rootController, backStackEntry = it)
        }
        // video is a nullable string, so a photo route may leave it out; identifier is required.
        composable(
            BirdyRoute.FullscreenPhoto.route,
            arguments = listOf(
                navArgument("identifier") { type = NavType.StringType },
                navArgument("video") { type = NavType.StringType; nullable = true },
            )
        ) {
            FullscreenPhotoDestination(navigationActions = actions, backStackEntry = it)
        }
        composable(BirdyRoute.Membership.route) {
            // The current back stack entry is passed to navigateUp so the actions know which entry
            // is leaving.
            MembershipScreen(onNavigateUp = { actions.navigateUp(it) })
        }
        // Opened from import: the import's progress is kept for when the user comes back.
        composable(BirdyRoute.MembershipFromImport.route) {
            MembershipScreen(onNavigateUp = { actions.navigateUp(it) }, preserveImportProgress = true)
        }
    }
}

@Composable
internal fun BottomBarDestination(
    bottomBarPadding: PaddingValues,
    content: @Composable () -> Unit,
) {
    // Applies the Scaffold's inner padding. Because the bar keeps its slot even when hidden, this
    // padding stays the same whether or not the bar shows.
    Box(Modifier.fillMaxSize().padding(bottomBarPadding)) { content() }
}

@Composable
fun BirdyBottomBar(
    selectedRoute: String,
    onNavigate: (String) -> Unit,
    visible: Boolean = true,
    hasUnreadUpdate: Boolean = false,
) {
    // A public entry point that forwards to the private content unchanged.
    BirdyBottomBarContent(selectedRoute, onNavigate, visible, hasUnreadUpdate)
}

@Composable
private fun BirdyBottomBarContent(
    selectedRoute: String,
    onNavigate: (String) -> Unit,
    visible: Boolean,
    hasUnreadUpdate: Boolean,
) {
    // When hidden, all semantics below are cleared, so screen readers do not announce tabs nobody
    // can see.
    val hiddenSemantics = if (!visible) Modifier.clearAndSetSemantics { } else Modifier
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            // 隐藏时仍占位，但向下偏移自身高度并完全透明
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // The reported size is always the full measured size, so the Scaffold reserves the
                // same height in both states.
                layout(placeable.width, placeable.height) {
                    // When hidden, the bar is placed one full height down. For example, a 72 px
                    // bar is drawn from y = 72 to 144, entirely below its own slot, and the alpha
                    // layer then makes it invisible.
                    placeable.place(0, if (visible) 0 else placeable.height)
                }
            }
            .graphicsLayer { alpha = if (visible) 1f else 0f }
            .then(hiddenSemantics),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(34.dp),
            color = BirdyColors.cardBackground,
            shadowElevation = 14.dp,
        ) {
            Row(
                modifier = Modifier.padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                tabs.forEach { item ->
                    val isSelected = selectedRoute == item.route || when (selectedRoute) {
                        BirdyRoute.DayDetail.route, BirdyRoute.Import.route ->
                            item.route == BirdyRoute.Home.route
                        BirdyRoute.SpeciesDetail.route, BirdyRoute.SpeciesSummary.route, BirdyRoute.LifeList.route ->
                            item.route == BirdyRoute.Guide.route
                        else -> false
                    }
                    // An empty string means "no extra state"; the semantics block below skips
                    // stateDescription in that case.
                    val unreadDescription = if (item.route == "profile" && hasUnreadUpdate) {
                        stringResource(R.string.update_unread)
                    } else {
                        ""
                    }
                    // Clicks are attached only while visible, so the offset, transparent bar
                    // cannot be tapped.
                    val clickModifier = if (visible) Modifier.clickable { onNavigate(item.route) } else Modifier
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(28.dp))
                            .background(if (isSelected) BirdyColors.accent.copy(alpha = 0.1f) else Color.Transparent)
                            .then(clickModifier)
                            .testTag("bottom-tab-" + item.route)
                            .semantics {
                                // Marks the highlighted item as selected for accessibility, using
                                // the same rule as the visual highlight.
                                selected = isSelected
                                if (unreadDescription.isNotEmpty()) {
                                    stateDescription = unreadDescription
                                }
                            }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Box {
                            // The icon has no description because the Text label below already
                            // names the tab.
                            Icon(
                                imageVector = if (isSelected) item.selectedIcon else item.unselectedIcon,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = if (isSelected) BirdyColors.accent else BirdyColors.primaryText,
                            )
                            if (item.route == "profile" && hasUnreadUpdate) {
                                // A 7 dp red circle pinned to the icon's top-right corner, with a
                                // test tag so tests can check it appears only with an unread
                                // update.
                                Box(Modifier.align(Alignment.TopEnd).size(7.dp).background(Color.Red, CircleShape).testTag("profile-update-dot"))
                            }
                        }
                        // The label colour follows the same selection rule as the icon tint.
                        Text(
                            text = stringResource(item.labelResId),
                            color = if (isSelected) BirdyColors.accent else BirdyColors.primaryText,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}
