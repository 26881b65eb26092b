/*
 * Picks where a guide species item leads: recorded species open their summary, and locked ones
 * open the bird guide.
 */
package com.draritro.birdy.ui.guide

fun GuideSpeciesItem.heroDestination(): GuideHeroDestination =
    when (status) {
        GuideSpeciesStatus.RECORDED -> GuideHeroDestination.SPECIES_SUMMARY
        GuideSpeciesStatus.LOCKED -> GuideHeroDestination.BIRD_GUIDE
    }
