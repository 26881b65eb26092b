package com.draritro.birdy.ui.detail

import com.draritro.birdy.model.PhotoGroupWithPhotos

class PhotoGroupSortIndexComparator : Comparator<PhotoGroupWithPhotos> {
    /**
     * If sortIndex is null, compareValues orders that group first.
     */
    override fun compare(a: PhotoGroupWithPhotos, b: PhotoGroupWithPhotos): Int = compareValues(a.photoGroup.sortIndex, b.photoGroup.sortIndex)
}
