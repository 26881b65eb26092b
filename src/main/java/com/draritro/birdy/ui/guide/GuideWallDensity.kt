/*
 * Density options for the guide wall, each pairing a grid column count with a label string; LARGE
 * shows 3 columns and DENSE shows 7.
 */
package com.draritro.birdy.ui.guide

import androidx.annotation.StringRes
import com.draritro.birdy.R

enum class GuideWallDensity(
    val columns: Int,
    @StringRes val labelRes: Int
) {
    LARGE(3, R.string.guide_density_large),
    STANDARD(5, R.string.guide_density_standard),
    DENSE(7, R.string.guide_density_dense)
}
