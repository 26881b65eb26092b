/*
 * Runs the suspend prepare step and then activate only after both onContentReady and onResume have
 * been called. onPause cancels the running job and clears resumed, so a later onResume launches a
 * fresh job. contentReady is never reset, so it stays set after the first call.
 */
package com.draritro.birdy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class DeferredForegroundWork<T>(
    private val scope: CoroutineScope,
    private val prepare: suspend () -> T,
    private val activate: (T) -> Unit
) {
    private var contentReady = false
    private var resumed = false
    private var job: Job? = null

    fun onContentReady() {
        if (contentReady) return
        contentReady = true
        startIfReady()
    }

    fun onResume() {
        if (resumed) return
        resumed = true
        startIfReady()
    }

    fun onPause() {
        resumed = false
        job?.cancel()
        job = null
    }

    private fun startIfReady() {
        if (!contentReady || !resumed || job?.isActive == true) return
        job = scope.launch {
            val value = prepare()
            // Throws if the job was cancelled during prepare, so a paused result is dropped before
            // activate.
            ensureActive()
            if (resumed) {
                activate(value)
            }
        }
    }
}
