/*
 * Renders the given composable content directly, adding no wrapper or extra state.
 */
package com.draritro.birdy.ui.privacy

import androidx.compose.runtime.Composable

@Composable
fun PrivacyConsentGate(content: @Composable () -> Unit) {
    content()
}
