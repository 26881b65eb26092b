/*
 * Choices for which species the guide lists, each carrying a string resource for its label.
 */
package com.draritro.birdy.ui.guide

import androidx.annotation.StringRes
import com.draritro.birdy.R

enum class GuideSpeciesVisibility(@StringRes val labelRes: Int) {
    RECORDED_AND_RECOMMENDED(R.string.guide_species_recorded_and_recommended),
    RECORDED_ONLY(R.string.guide_species_recorded_only)
}
