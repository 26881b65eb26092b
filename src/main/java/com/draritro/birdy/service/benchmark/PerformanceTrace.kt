/*
 * Emits timing markers as trace sections and log lines under the BirdyPerformance tag. Every
 * method first checks enabled, which is fixed to false, so none of them reaches an Android API.
 * mark records a point in time, input converts an event's uptime timestamp to the elapsed-realtime
 * clock, and section measures a block's wall-clock and CPU duration.
 */
package com.draritro.birdy.service.benchmark

import android.os.Debug
import android.os.Process
import android.os.SystemClock
import android.os.Trace
import android.util.Log

object PerformanceTrace {

    // Performance markers are disabled.
    val enabled: Boolean by lazy { false }

    fun mark(stage: String) {
        if (!enabled) return
        // Beginning and ending a section back to back leaves a zero-length section that acts as a
        // point marker.
        Trace.beginSection("Birdy.$stage")
        Trace.endSection()
        Log.i(
            "BirdyPerformance",
            "$stage atMs=${SystemClock.elapsedRealtime()} " +
                "tid=${Process.myTid()} " +
                "thread=${Thread.currentThread().name} " +
                "cpuMs=${Debug.threadCpuTimeNanos() / 1_000_000.0}",
        )
    }

    fun input(stage: String, eventUptimeMs: Long) {
        if (!enabled) return
        val atMs = SystemClock.elapsedRealtime()
        // Example: atMs 10000, current uptime 8000 and event uptime 7950 give eventAtMs 9950,
        // since uptime stops during deep sleep while elapsed realtime keeps counting.
        val currentUptimeMs = SystemClock.uptimeMillis()
        Log.i(
            "BirdyPerformance",
            "$stage atMs=$atMs " +
                "eventAtMs=${atMs + (eventUptimeMs - currentUptimeMs)} " +
                "eventUptimeMs=$eventUptimeMs " +
                "sampledUptimeMs=$currentUptimeMs",
        )
    }

    inline fun <T> section(stage: String, crossinline action: () -> T): T {
        // When disabled, the block still runs and its value is returned unchanged.
        if (!enabled) return action()
        val startWallNs = SystemClock.elapsedRealtimeNanos()
        val startCpuNs = Debug.threadCpuTimeNanos()
        Trace.beginSection("Birdy.$stage")
        try {
            return action()
        } finally {
            // The finally block closes the section and logs even if action throws, and the
            // exception still propagates.
            Trace.endSection()
            Log.i(
                "BirdyPerformance",
                "$stage durationMs=${(SystemClock.elapsedRealtimeNanos() - startWallNs) / 1_000_000.0} " +
                    "cpuMs=${(Debug.threadCpuTimeNanos() - startCpuNs) / 1_000_000.0} " +
                    "tid=${Process.myTid()} thread=${Thread.currentThread().name}",
            )
        }
    }
}
