/*
 * Holds the counts and recent lifers shown in the guide's hero area.
 */
package com.draritro.birdy.ui.guide

data class GuideHeroStats(
    val collectedSpeciesCount: Int = 0,
    val addedThisMonthCount: Int = 0,
    val recentLifers: List<GuideHeroLifer> = emptyList(),
)
