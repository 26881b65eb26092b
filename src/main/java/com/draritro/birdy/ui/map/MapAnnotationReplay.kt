/*
 * Fixes a repeatable reveal order for bird markers and the delay between reveals, keeping a full
 * replay within 1.2 seconds.
 */
package com.draritro.birdy.ui.map

import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.firstAssetIdentifier
import com.draritro.birdy.model.mapLatitude
import com.draritro.birdy.model.mapLongitude
import kotlin.comparisons.compareBy

/**
 * Defines the timing and stable order for revealing footprint markers.
 */
object MapAnnotationReplay {
    const val MAXIMUM_DURATION_MS: Long = 1_200L
    const val PREFERRED_INTERVAL_MS: Long = 100L

    /**
     * Ties break by creation time, asset id, position (missing coordinates count as 0.0) and
     * species, so equal photo dates still sort the same each time.
     */
    fun orderedBirds(birds: List<BirdWithPhotos>): List<BirdWithPhotos> =
        birds.sortedWith(
            compareBy<BirdWithPhotos> { it.bird.photoDate }
                .thenBy { it.bird.createdAt }
                .thenBy { it.firstAssetIdentifier.orEmpty() }
                .thenBy { it.mapLatitude ?: 0.0 }
                .thenBy { it.mapLongitude ?: 0.0 }
                .thenBy { it.bird.speciesName }
        )

    fun intervalMillis(itemCount: Int): Long =
        if (itemCount <= 1) {
            0L
        } else {
            // With 6 items, 1200/5 = 240, so 100 is used; with 25 items, 1200/24 = 48.
            minOf(PREFERRED_INTERVAL_MS, MAXIMUM_DURATION_MS / (itemCount - 1))
        }

    /**
     * A null next generation never restarts; a repeated one doesn't either.
     */
    fun shouldRestart(
        previousGeneration: Int?,
        nextGeneration: Int?,
    ): Boolean = nextGeneration != null && nextGeneration != previousGeneration
}
