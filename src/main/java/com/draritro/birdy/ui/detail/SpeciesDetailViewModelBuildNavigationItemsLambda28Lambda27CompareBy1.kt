package com.draritro.birdy.ui.detail

import com.draritro.birdy.model.BirdPhoto

class BirdPhotoSortIndexComparator : Comparator<BirdPhoto> {
    /**
     * Orders photos by sortIndex alone; equal indexes compare as zero.
     */
    override fun compare(a: BirdPhoto, b: BirdPhoto): Int = compareValues(a.sortIndex, b.sortIndex)
}
