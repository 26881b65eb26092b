/*
 * Top-bar back button that calls the given navigate-up callback when tapped.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.draritro.birdy.R

@Composable
internal fun NavigateUpIcon(onNavigateUp: () -> Unit) {
    IconButton(onClick = onNavigateUp) {
        // The auto-mirrored arrow flips in right-to-left layouts, and screen readers get a
        // localized label.
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.back))
    }
}
