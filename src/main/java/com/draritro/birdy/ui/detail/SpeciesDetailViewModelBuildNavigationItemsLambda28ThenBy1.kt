package com.draritro.birdy.ui.detail

import com.draritro.birdy.model.PhotoGroupWithPhotos

class PhotoGroupIdThenByComparator(private val comparator: Comparator<PhotoGroupWithPhotos>) :
    Comparator<PhotoGroupWithPhotos> {
    override fun compare(a: PhotoGroupWithPhotos, b: PhotoGroupWithPhotos): Int {
        val previousCompare = comparator.compare(a, b)
        // Ties from the wrapped comparator fall back to group id, giving a repeatable order.
        return if (previousCompare != 0) previousCompare else compareValues(a.photoGroup.id, b.photoGroup.id)
    }
}
