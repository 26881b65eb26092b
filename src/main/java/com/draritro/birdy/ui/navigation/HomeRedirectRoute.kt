package com.draritro.birdy.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class HomeRedirectRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.HomeRedirectScreen(backStackEntry: NavBackStackEntry) {
        // Redirects to home, dropping the map destination from the back stack.
        LaunchedEffect(Unit) {
            // Keyed on Unit, so navigation fires once when this entry enters composition and not
            // again on recomposition.
            navController.navigate("home") { popUpTo("map") { inclusive = true } }
        }
    }
}
