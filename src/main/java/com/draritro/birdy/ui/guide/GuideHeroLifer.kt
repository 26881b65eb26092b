/*
 * Carries a ranked entry with a display name and an optional image asset id.
 */
package com.draritro.birdy.ui.guide

data class GuideHeroLifer(
    val rank: Int,
    val displayName: String,
    val representativeAssetId: String?,
)
