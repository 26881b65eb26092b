/*
 * Renders a back-arrow icon button whose click calls the given onNavigateUp directly and does no
 * other work.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors

/**
 * The auto-mirrored arrow flips in right-to-left layouts. Screen readers read its description from
 * a string resource, and the tint comes from the theme's functional text color.
 */
@Composable
internal fun NavigateUpIconButton(
    onNavigateUp: () -> Unit,
) {
    // The caller's onNavigateUp cancels the edit before leaving, as system back does.
    IconButton(
        onClick = onNavigateUp,
        content = {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = stringResource(id = R.string.back),
                tint = BirdyColors.functionalText,
            )
        },
    )
}
