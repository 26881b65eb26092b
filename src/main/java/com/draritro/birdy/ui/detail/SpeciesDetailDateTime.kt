package com.draritro.birdy.ui.detail

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Helpers for showing and editing a photo's full date+time.
 *
 * A date picker selection is handled as a UTC-midnight epoch carrying only the calendar date,
 * while the hour is applied separately in the given time zone.
 */
internal object SpeciesDetailDateTime {

    /** Formats the photo's date and hour for display in [locale] and [zoneId]. */
    fun format(photoDate: Long, locale: Locale = Locale.getDefault(), zoneId: ZoneId = ZoneId.systemDefault()): String =
        SimpleDateFormat(
            if (locale.language == "zh") "yyyy年M月d日 H时" else "MMM d, yyyy HH'h'",
            locale,
        ).apply { timeZone = TimeZone.getTimeZone(zoneId) }.format(Date(photoDate))

    /**
     * Returns 0..23 in zoneId, the same range and zone that combineDatePickerSelectionAndHour
     * expects.
     */
    fun hourOfDay(photoDate: Long, zoneId: ZoneId = ZoneId.systemDefault()): Int =
        Instant.ofEpochMilli(photoDate).atZone(zoneId).hour

    /** UTC-midnight epoch for the photo's calendar date in [zoneId]. */
    fun datePickerSelectionMillis(photoDate: Long, zoneId: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(photoDate)
            .atZone(zoneId)
            .toLocalDate()
            .atStartOfDay(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli()

    /**
     * [datePickerMillis] is a UTC-midnight epoch for the selected date. [hour] is clamped to 0..23
     * and applied in [zoneId].
     */
    fun combineDatePickerSelectionAndHour(
        datePickerMillis: Long,
        hour: Int,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Long {
        // Read the date in UTC, not in zoneId. The picker value is UTC midnight, and in a zone
        // such as UTC-5 that instant is 19:00 on the previous day.
        val pickerDate = Instant.ofEpochMilli(datePickerMillis).atZone(ZoneOffset.UTC).toLocalDate()
        // If the hour falls in a daylight-saving gap, java.time moves it forward by the gap
        // length. In an overlap it keeps the earlier offset.
        return pickerDate
            .atTime(hour.coerceIn(0, 23), 0)
            .atZone(zoneId)
            .toInstant()
            .toEpochMilli()
    }

}
