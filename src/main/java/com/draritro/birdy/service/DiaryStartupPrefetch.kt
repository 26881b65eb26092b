/*
 * Launches the load at most once per instance and hands its result to the first consume call;
 * calls before start, or after the first consume, return null without loading.
 */
package com.draritro.birdy.service

import com.draritro.birdy.model.DiaryDayWithRecords
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class DiaryStartupPrefetch(
    private val scope: CoroutineScope,
    private val load: suspend () -> List<DiaryDayWithRecords>?
) {
    private var started = false
    private var pending: Deferred<List<DiaryDayWithRecords>?>? = null

    @Synchronized
    fun start() {
        if (started) return
        // started stays true after consumption, so start never launches a second load.
        started = true
        pending = scope.async { load() }
    }

    suspend fun consume(): List<DiaryDayWithRecords>? {
        val request = synchronized(this) {
            pending.also { pending = null }
        } ?: return null
        return request.await()
    }
}
