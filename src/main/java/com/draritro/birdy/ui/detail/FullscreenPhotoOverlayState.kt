/*
 * Holds at most one fullscreen photo request as Compose state.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class FullscreenPhotoOverlayState {
    var request by mutableStateOf<FullscreenPhotoRequest?>(null)
        private set

    fun show(
        request: FullscreenPhotoRequest,
    ) {
        clear()
        this.request = request
    }

    fun clear(owner: Any? = null) {
        val activeRequest = request ?: return
        // Clearing is skipped when the owners differ by identity, so only the request's owner or
        // an ownerless call clears it.
        if (owner != null && activeRequest.owner !== owner) {
            return
        }
        request = null
        activeRequest.onSourceHiddenChange(false)
        activeRequest.onDismiss()
    }
}
