/*
 * Groups a day's bird records into timeline entries and labels each one with its time span.
 * cluster sorts the records with observationOrder and walks them once, filling a bucket that is
 * emitted as an entry whenever a record cannot join it. Each entry then derives its representative
 * and its start and end times from the records it holds.
 */
package com.draritro.birdy.ui.home

import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.allPhotos
import com.draritro.birdy.model.observationOrder
import com.draritro.birdy.model.speciesIdentityKey
import com.draritro.birdy.model.isComplete
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class DayTimelineEntry(
    val records: List<BirdWithPhotos>
) {
    /**
     * records.first() would throw on an empty list, but cluster never emits an empty entry because
     * flushing skips empty buckets.
     */
    val representative: BirdWithPhotos
        get() = records.first()

    val startTime: Long
        get() = records.minOf { it.bird.photoDate }

    val endTime: Long
        get() = records.maxOf { it.bird.photoDate }

    /**
     * Records at 09:05 and 09:40 give "09:05–09:40"; records within the same minute give just
     * "09:05".
     */
    fun timeLabel(locale: Locale): String {
        val formatter = SimpleDateFormat("HH:mm", locale)
        val start = formatter.format(Date(startTime))
        val end = formatter.format(Date(endTime))
        return if (start == end) start else "$start–$end"
    }

    companion object {
        /**
         * One hour: 60 × 60 × 1000 = 3,600,000 ms.
         */
        private const val WINDOW_MS = 60 * 60 * 1000L

        // Groups consecutive complete records of the same species taken within WINDOW_MS of the bucket's first record.
        fun cluster(records: List<BirdWithPhotos>): List<DayTimelineEntry> {
            val sorted = records.sortedWith(observationOrder)
            val result = mutableListOf<DayTimelineEntry>()
            var currentBucket = mutableListOf<BirdWithPhotos>()

            fun flushCurrentBucket() {
                if (currentBucket.isNotEmpty()) {
                    result += DayTimelineEntry(currentBucket.toList())
                }
                currentBucket = mutableListOf()
            }

            for (record in sorted) {
                val firstRecord = currentBucket.firstOrNull()
                val sameSpecies = firstRecord == null || speciesKey(firstRecord) == speciesKey(record)
                // The gap is measured from the bucket's first record, so same-species records at
                // 0, 40 and 70 minutes become [0, 40] and [70].
                val withinWindow = firstRecord == null || (record.bird.photoDate - firstRecord.bird.photoDate) <= WINDOW_MS
                if (sameSpecies && withinWindow && record.bird.isComplete && record.allPhotos.isNotEmpty()) {
                    // A bucket started by an incomplete or photo-less record is closed before
                    // adding, so such records always stay single-record entries.
                    if (firstRecord != null && firstRecord.bird.isComplete.not()) {
                        flushCurrentBucket()
                        currentBucket += record
                    } else if (firstRecord != null && firstRecord.allPhotos.isEmpty()) {
                        flushCurrentBucket()
                        currentBucket += record
                    } else {
                        currentBucket += record
                    }
                } else {
                    flushCurrentBucket()
                    currentBucket += record
                }
            }

            flushCurrentBucket()
            // The final order follows each entry's earliest photoDate, whatever order
            // observationOrder produced.
            return result.sortedBy { it.startTime }
        }

        private fun speciesKey(record: BirdWithPhotos): String = record.bird.speciesIdentityKey
    }
}
