/*
 * Orders PhotoGroupWithPhotos values by their photoGroup's sortIndex, ascending, so groups with
 * indexes 2, 0, 1 sort as 0, 1, 2.
 */
package com.draritro.birdy.service.backup

import com.draritro.birdy.model.PhotoGroupWithPhotos

class RecordPhotoGroupSortComparator : Comparator<PhotoGroupWithPhotos> {
    override fun compare(a: PhotoGroupWithPhotos, b: PhotoGroupWithPhotos): Int = a.photoGroup.sortIndex.compareTo(b.photoGroup.sortIndex)
}
