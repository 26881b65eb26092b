/*
 * Creates one playback session per video name, keeps its play and mute state in step with the
 * screen lifecycle and with dragging, and shows it through a texture view that hands its surface
 * to the session. rememberVideoPlayback owns the session and releases it; VideoPlaybackEffect and
 * VideoTexture only receive it. Playing, muted and first-frame state are published through the
 * three semantics keys below.
 */
package com.draritro.birdy.ui.detail

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Set on VideoTexture's modifier so the session's playing, rendered and muted state can be read
 * from the semantics tree.
 */
internal val VideoPlayingKey = SemanticsPropertyKey<Boolean>("VideoPlaying")
internal val VideoRenderedKey = SemanticsPropertyKey<Boolean>("VideoRendered")
internal val VideoMutedKey = SemanticsPropertyKey<Boolean>("VideoMuted")

@Composable
internal fun rememberVideoPlayback(videoName: String?): VideoPlaybackSession? {
    // A null name gives no session, and each new name builds a new session.
    val playback = remember(videoName) { videoName?.let { VideoPlaybackSession(it) } }
    // Keyed on the session object, so onDispose releases the old session when the name changes and
    // the current one when this call leaves composition.
    DisposableEffect(playback) {
        onDispose { playback?.release() }
    }
    return playback
}

@Composable
internal fun VideoPlaybackEffect(
    playback: VideoPlaybackSession?,
    isDragging: Boolean,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Gives the lifecycle observer, created once per session and owner, the latest drag flag
    // rather than the value captured when the effect started.
    val isDraggingNow = rememberUpdatedState(isDragging)

    // Runs after every successful recomposition, so a change in isDragging alone reaches the
    // session at once. Play is true only while RESUMED and not dragging; for example, RESUMED
    // while dragging gives play = false.
    SideEffect {
        // Nothing offers sound, so playback stays muted as the session starts.
        playback?.setPlayback(
            play = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !isDragging,
            muted = true,
        )
    }

    DisposableEffect(playback, lifecycleOwner) {
        fun updatePlayback() {
            playback?.setPlayback(
                play = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !isDraggingNow.value,
                muted = true,
            )
        }

        // Every lifecycle event reapplies the same rule, so pausing stops play and resuming
        // restarts it unless a drag is in progress.
        val observer = LifecycleEventObserver { _, _ -> updatePlayback() }
        lifecycleOwner.lifecycle.addObserver(observer)
        updatePlayback()
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

@Composable
internal fun VideoTexture(
    playback: VideoPlaybackSession,
    modifier: Modifier = Modifier,
    isDragging: Boolean = false,
) {
    // Token that identifies this view's surface to the session
    val surfaceOwner = remember { Any() }
    val aspectRatio = playback.aspectRatio
    // Reset to false for each new session and set by the first frame update.
    var isRendered by remember(playback) { mutableStateOf(false) }
    // Keyed on the session, so a new session gets a new view whose surface is attached to it.
    key(playback) {
        AndroidView(
            factory = { context ->
                AspectRatioVideoTexture(context).apply {
                    isOpaque = false
                    alpha = 0f
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(
                            surfaceTexture: SurfaceTexture,
                            width: Int,
                            height: Int,
                        ) {
                            // The same surfaceOwner token is used here and in both detach paths
                            // (surface destroyed and view released), so the session can tell which
                            // view's surface to drop.
                            playback.attach(surfaceOwner, Surface(surfaceTexture))
                            updateTransform()
                        }

                        override fun onSurfaceTextureSizeChanged(
                            surfaceTexture: SurfaceTexture,
                            width: Int,
                            height: Int,
                        ) {
                            updateTransform()
                        }

                        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                            playback.detach(surfaceOwner)
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself after the session has let go of it.
                            return true
                        }

                        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
                            // Writes the state only on the first frame, so later frames trigger no
                            // further recomposition.
                            if (!isRendered) {
                                isRendered = true
                            }
                        }
                    }
                }
            },
            modifier = modifier.semantics {
                set(VideoPlayingKey, playback.isPlaying)
                set(VideoMutedKey, playback.isMuted)
                set(VideoRenderedKey, isRendered)
            },
            onRelease = { playback.detach(surfaceOwner) },
            update = { texture -> texture.setVideoGeometry(aspectRatio, isDragging) },
        )
    }
}
