package com.draritro.birdy.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController

/** Performs back navigation only for the exact arrival entry and only when a parent exists. */
fun NavController.navigateUpSafely(from: NavBackStackEntry): Boolean =
    currentBackStackEntry == from && previousBackStackEntry != null && navigateUp()
