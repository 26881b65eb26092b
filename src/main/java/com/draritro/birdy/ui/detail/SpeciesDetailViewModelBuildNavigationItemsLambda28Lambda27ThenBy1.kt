package com.draritro.birdy.ui.detail

import com.draritro.birdy.model.BirdPhoto

class BirdPhotoIdThenByComparator(private val comparator: Comparator<BirdPhoto>) :
    Comparator<BirdPhoto> {
    override fun compare(a: BirdPhoto, b: BirdPhoto): Int {
        val previousCompare = comparator.compare(a, b)
        // Ties from the wrapped comparator are broken by photo id.
        return if (previousCompare != 0) previousCompare else compareValues(a.id, b.id)
    }
}
