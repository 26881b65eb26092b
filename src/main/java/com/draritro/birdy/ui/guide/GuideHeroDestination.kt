/*
 * Names two destinations for the guide hero: species summary or bird guide.
 */
package com.draritro.birdy.ui.guide

enum class GuideHeroDestination { SPECIES_SUMMARY, BIRD_GUIDE }
