/*
 * Finds how many decimal digits the largest observation count and photo count among given items
 * need.
 */
package com.draritro.birdy.ui.guide

data class GuideHeroCountCapacity(
    val observationDigits: Int = 1,
    val photoDigits: Int = 1,
) {
    companion object {
        /**
         * Negative counts are clamped to 0 and an empty list gives 1; counts 7 and 120 give 3
         * digits.
         */
        fun from(items: List<GuideSpeciesItem>): GuideHeroCountCapacity {
            return GuideHeroCountCapacity(
                observationDigits = items.maxOfOrNull { it.observationCount.coerceAtLeast(0).toString().length } ?: 1,
                photoDigits = items.maxOfOrNull { it.photoCount.coerceAtLeast(0).toString().length } ?: 1,
            )
        }
    }
}
