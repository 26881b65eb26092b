/*
 * The guide hero shows either one species item or a stats block, never anything else.
 */
package com.draritro.birdy.ui.guide

sealed interface GuideHeroState {
    data class Species(val item: GuideSpeciesItem) : GuideHeroState
    data class Stats(val stats: GuideHeroStats) : GuideHeroState
}
