/*
 * Plays one video file with MediaPlayer on its own background thread and mirrors the player's
 * state into Compose state on the main thread. All player and surface work is posted to the worker
 * handler, so it runs in call order. Results come back through posts to the main handler. Play and
 * mute requests are stored and applied only once preparation finishes. Surfaces are swapped per
 * owner, and release tears everything down and stops the thread.
 */
package com.draritro.birdy.ui.detail

import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class VideoPlaybackSession(path: String) {
    private val thread = HandlerThread("BirdyVideo").apply { start() }
    private val worker = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var surfaceOwner: Any? = null
    /**
     * Set by the prepared listener and cleared on error; applyPlayback does nothing while it is
     * false.
     */
    private var prepared = false
    private var released = false
    /**
     * The requested state is kept until preparation ends, so setPlayback calls made earlier are
     * not lost.
     */
    private var requestedPlay = false
    private var requestedMuted = true

    /**
     * Stays zero until a positive video size is known; for example, 1920x1080 publishes about
     * 1.78.
     */
    var aspectRatio by mutableFloatStateOf(0f)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var isMuted by mutableStateOf(true)
        private set
    var failed by mutableStateOf(false)
        private set

    init {
        worker.post {
            try {
                MediaPlayer().also { mediaPlayer ->
                    // Stored before setup so a failing setup still releases it.
                    player = mediaPlayer
                    mediaPlayer.setOnPreparedListener {
                        prepared = true
                        mediaPlayer.isLooping = true
                        publishRatio()
                        applyPlayback()
                    }
                    mediaPlayer.setOnVideoSizeChangedListener { _, _, _ -> publishRatio() }
                    mediaPlayer.setOnErrorListener { _, _, _ ->
                        prepared = false
                        main.post {
                            failed = true
                            isPlaying = false
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call a completion listener.
                        true
                    }
                    mediaPlayer.setDataSource(path)
                    mediaPlayer.prepareAsync()
                }
            } catch (error: Exception) {
                player?.release()
                player = null
                main.post { failed = true }
            }
        }
    }

    private fun publishRatio() {
        val current = player ?: return
        // Width or height can be zero before the size is known, and that would give a zero or
        // infinite ratio.
        if (current.videoWidth <= 0 || current.videoHeight <= 0) return
        val ratio = current.videoWidth.toFloat() / current.videoHeight
        main.post { aspectRatio = ratio }
    }

    fun setPlayback(play: Boolean, muted: Boolean) {
        if (released) return
        worker.post {
            requestedPlay = play
            requestedMuted = muted
            applyPlayback()
        }
    }

    private fun applyPlayback() {
        val current = player ?: return
        if (!prepared) return
        val volume = if (requestedMuted) 0f else 1f
        current.setVolume(volume, volume)
        if (requestedPlay && !current.isPlaying) current.start()
        if (!requestedPlay && current.isPlaying) current.pause()
        val play = requestedPlay
        val muted = requestedMuted
        // The values are copied first, so the main thread shows the state applied now and not a
        // later worker write.
        main.post {
            isPlaying = play
            isMuted = muted
        }
    }

    fun attach(owner: Any, target: Surface) {
        if (released) {
            // After release the worker never takes this surface, so it is released here instead.
            target.release()
            return
        }
        worker.post {
            // The player switches to the new surface before the old one is released.
            player?.setSurface(target)
            surface?.release()
            surface = target
            surfaceOwner = owner
        }
    }

    fun detach(owner: Any) {
        if (released) return
        worker.post {
            // A detach from an owner that has since been replaced does nothing, so it cannot clear
            // the newer surface.
            if (surfaceOwner !== owner) return@post
            player?.setSurface(null)
            surface?.release()
            surface = null
            surfaceOwner = null
        }
    }

    fun release() {
        if (released) return
        released = true
        worker.post {
            player?.release()
            player = null
            surface?.release()
            surface = null
            // quitSafely still runs messages that are already due before the looper stops.
            thread.quitSafely()
        }
    }
}
