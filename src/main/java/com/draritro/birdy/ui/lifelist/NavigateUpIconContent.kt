/*
 * Draws a back-arrow icon button that calls onNavigateUp when tapped, packaged as a composable
 * function object.
 */
package com.draritro.birdy.ui.lifelist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class NavigateUpIconContent(
    private val onNavigateUp: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onNavigateUp) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }
    }
}
