/*
 * Calls overlay.clear with this owner when the composable leaves composition or the owner changes.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun FullscreenOverlayDisposable(
    overlay: FullscreenPhotoOverlayState,
    fullscreenOwner: Any
) = DisposableEffect(fullscreenOwner) { onDispose { overlay.clear(fullscreenOwner) } }
