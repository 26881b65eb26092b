package com.draritro.birdy.ui.guide

/** Result of a Guide wall selection gesture. */
enum class GuideWallSelectionResult {
    /**
     * Only two outcomes, so an exhaustive when must cover both.
     */
    SELECTED,
    OPEN_DETAILS
}
