/*
 * Counts identifications per day in private shared preferences, storing a single day key and its
 * used count. reserve takes a slot while under the limit, and release hands one back for the same
 * day. Both run under one lock, so each read-then-write is atomic within one instance.
 */
package com.draritro.birdy.service.identification

import android.content.Context
import android.content.SharedPreferences

class ClientDailyIdentificationUsageStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )
    private val lock = Any()

    fun reserve(dayKey: String, limit: Int): ClientDailyIdentificationReservation = synchronized(lock) {
        val storedDay = preferences.getString(KEY_DAY, null)
        // A different or absent stored day restarts the count at zero, so the day rolls over on
        // the first reserve with a new key.
        val usedToday = if (storedDay == dayKey) {
            preferences.getInt(KEY_USED, 0)
        } else {
            0
        }
        // At or over the limit nothing is written; for example, limit 5 with 5 used is refused
        // with remaining 0.
        if (usedToday >= limit) {
            ClientDailyIdentificationReservation(
                accepted = false,
                usage = RecognitionUsage(
                    period = "day",
                    used = usedToday,
                    limit = limit,
                    remaining = 0,
                ),
            )
        } else {
            // Example: limit 5, used 2 gives nextUsed 3 and remaining 2.
            val nextUsed = usedToday + 1
            // commit writes synchronously, so the new count is stored before the lock is released.
            preferences.edit()
                .putString(KEY_DAY, dayKey)
                .putInt(KEY_USED, nextUsed)
                .commit()
            ClientDailyIdentificationReservation(
                accepted = true,
                usage = RecognitionUsage(
                    period = "day",
                    used = nextUsed,
                    limit = limit,
                    remaining = (limit - nextUsed).coerceAtLeast(0),
                ),
            )
        }
    }

    fun release(dayKey: String) {
        synchronized(lock) {
            // Releasing for a day other than the stored one does nothing, and the count never goes
            // below zero.
            if (preferences.getString(KEY_DAY, null) != dayKey) return
            val usedToday = preferences.getInt(KEY_USED, 0)
            if (usedToday > 0) {
                preferences.edit().putInt(KEY_USED, usedToday - 1).commit()
            }
        }
    }

    companion object {
        const val PREFS_NAME = "client_daily_identification_usage"
        private const val KEY_DAY = "day"
        private const val KEY_USED = "used"
    }
}
