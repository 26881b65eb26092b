/*
 * Provides one shared fullscreen photo overlay: the host remembers a FullscreenPhotoOverlayState,
 * exposes it through a composition local, and draws FullscreenPhotoScreen above the still-composed
 * content while a request is set.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * Null by default, so code outside a FullscreenPhotoOverlayHost gets no state and must handle that
 * case.
 */
val LocalFullscreenPhotoOverlay: ProvidableCompositionLocal<FullscreenPhotoOverlayState?> =
    staticCompositionLocalOf { null }

@Composable
fun FullscreenPhotoOverlayHost(
    content: @Composable () -> Unit,
) {
    val state = remember { FullscreenPhotoOverlayState() }
    // Reading the snapshot-backed request here makes the host recompose whenever show or clear
    // changes it.
    val request = state.request
    CompositionLocalProvider(LocalFullscreenPhotoOverlay provides state) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Hide the underlying content from accessibility while the overlay is shown.
            Box(
                modifier = if (request != null) {
                    Modifier.clearAndSetSemantics { }
                } else {
                    Modifier
                },
            ) {
                content()
            }
            if (request != null) {
                // Keying on the request drops the overlay's remembered state when a different
                // request replaces it, so each one starts fresh.
                key(request) {
                    // Clearing by owner means a late dismiss from this overlay cannot remove a
                    // newer request from another owner.
                    val onDismiss: () -> Unit = remember(request) {
                        { state.clear(request.owner) }
                    }
                    FullscreenPhotoScreen(
                        identifier = request.identifier,
                        session = request.videoSession,
                        sourceBounds = request.sourceBounds,
                        onSourceHiddenChange = request.onSourceHiddenChange,
                        onDismiss = onDismiss,
                    )
                }
            }
        }
    }
}
