/*
 * Holds composable slot lambdas for the date scroller: two accent-colored text labels for row
 * content and a fixed-height spacer for lazy list items.
 */
package com.draritro.birdy.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors

/**
 * Label text comes from a string resource, so it follows the device language.
 */
internal val mostRecentLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.map_most_recent), color = BirdyColors.accent)
}

internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.done), color = BirdyColors.accent
    )
}

/**
 * Adds 24 dp of vertical space and draws nothing.
 */
internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
}
