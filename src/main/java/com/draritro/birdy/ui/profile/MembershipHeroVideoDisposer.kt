/*
 * Stops the wrapped VideoView's playback when Compose disposes the DisposableEffect that returns
 * this result.
 */
package com.draritro.birdy.ui.profile

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult

private class MembershipHeroVideoDisposer(private val videoView: VideoView) : DisposableEffectResult {
    override fun dispose() {
        videoView.stopPlayback()
    }
}
