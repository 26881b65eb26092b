/*
 * Draws a close icon button, tinted white, that calls the given onClose callback on each tap and
 * gives screen readers a localized content description.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.draritro.birdy.R

internal class MembershipHeroCloseButton(private val onClose: () -> Unit) {
    @Composable
    fun Content() {
        // onClose is passed straight through, so every tap calls it directly, with no guard or
        // debounce here.
        IconButton(
            onClick = onClose
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(id = R.string.profile_membership_hero_close),
                tint = Color.White
            )
        }
    }
}
