/*
 * Wraps one burst of items and derives group-level values from them.
 */
package com.draritro.birdy.service.photo

import android.net.Uri

data class ImportGroup(
    val items: List<ImportItem>
) {
    /**
     * Throws on an empty list, which BurstGrouper never produces.
     */
    val representativeUri: Uri get() = items.first().uri
    /**
     * Each takes the first non-null value in item order, so latitude and longitude may come from
     * different items.
     */
    val capturedAt: Long? get() = items.firstNotNullOfOrNull { it.capturedAt }
    val latitude: Double? get() = items.firstNotNullOfOrNull { it.latitude }
    val longitude: Double? get() = items.firstNotNullOfOrNull { it.longitude }
}
