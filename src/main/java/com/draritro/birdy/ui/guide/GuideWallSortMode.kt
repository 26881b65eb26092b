package com.draritro.birdy.ui.guide

import com.draritro.birdy.R

/** Sort options for the Guide wall. */
enum class GuideWallSortMode(val labelRes: Int) {
    /**
     * Each mode carries its label resource; declaration order sets entries order.
     */
    ADDED(R.string.guide_sort_added),
    COUNT(R.string.guide_sort_count),
    TAXONOMY(R.string.guide_sort_taxonomy)
}
