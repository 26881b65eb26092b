/*
 * Describes one overlay request, whose owner is checked by identity before it can be cleared.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.ui.geometry.Rect

data class FullscreenPhotoRequest(
    val owner: Any,
    val identifier: String,
    val sourceBounds: Rect,
    val onSourceHiddenChange: (Boolean) -> Unit,
    val onDismiss: () -> Unit,
    val videoSession: VideoPlaybackSession? = null,
)
