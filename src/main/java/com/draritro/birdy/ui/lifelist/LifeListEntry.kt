/*
 * Holds one list row; displayName and firstSeenAt are never null, and locationName defaults to
 * null.
 */
package com.draritro.birdy.ui.lifelist

data class LifeListEntry(
    val displayName: String,
    val latinName: String?,
    val firstSeenAt: Long,
    val representativeAssetId: String?,
    val locationName: String? = null,
)
