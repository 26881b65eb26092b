package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController

/** The map route is retired: it redirects to home. */
@Composable
internal fun MapDestination(navController: NavHostController) {
    // Redirects to home, dropping the map destination from the back stack.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so navigation fires once when this entry enters composition and not
        // again on recomposition.
        navController.navigate("home") { popUpTo("map") { inclusive = true } }
    }
}
