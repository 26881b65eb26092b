/*
 * Computes day and month boundaries as epoch millis in the device's default time zone, by loading
 * a Calendar at the instant and zeroing its time fields. It also builds localized date labels and
 * a greeting for the time of day. startOfDay and endOfDay together give a half-open range
 * [midnight, next midnight).
 */
package com.draritro.birdy.util

import android.text.format.DateFormat
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Day and month boundaries in the device's time zone, and the date labels the diary shows. */
object DateFormatters {

    fun startOfDay(millis: Long): Long = calendarAt(millis).apply { clearTime() }.timeInMillis

    /** The next midnight, exclusive, as the DAO's `photoDate < ?` range needs. */
    fun endOfDay(millis: Long): Long =
        calendarAt(millis).apply {
            clearTime()
            // A calendar day is added rather than 86,400,000 ms, so month ends roll over and days
            // of other lengths still end at midnight.
            add(Calendar.DAY_OF_MONTH, 1)
        }.timeInMillis

    fun startOfMonth(millis: Long): Long =
        calendarAt(millis).apply {
            clearTime()
            set(Calendar.DAY_OF_MONTH, 1)
        }.timeInMillis

    fun monthYearLabel(date: Date, locale: Locale): String = format(date, locale, "yMMMM")

    fun greeting(locale: Locale): String {
        // The hour comes from the default time zone, not from the locale; hours 0 to 4 get the
        // evening greeting.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val id = when (hour) {
            in 5..11 -> R.string.greeting_morning
            in 12..17 -> R.string.greeting_afternoon
            else -> R.string.greeting_evening
        }
        return localizedString(locale, id)
    }

    fun todayLabel(locale: Locale): String = format(Date(), locale, "MMMMdEEEE")

    private fun format(date: Date, locale: Locale, skeleton: String): String =
        SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale).format(date)

    private fun localizedString(locale: Locale, id: Int): String {
        val app = BirdyApp.instance
        val configuration = android.content.res.Configuration(app.resources.configuration)
        configuration.setLocale(locale)
        // The copied configuration gives a context that resolves the string in the requested
        // locale without changing the app's own resources.
        return app.createConfigurationContext(configuration).getString(id)
    }

    private fun calendarAt(millis: Long): Calendar = Calendar.getInstance().apply { timeInMillis = millis }

    private fun Calendar.clearTime() {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
