/*
 * Orders BirdPhoto values by ascending sortIndex; photos with equal indexes compare as zero, so
 * they tie.
 */
package com.draritro.birdy.service.backup

import com.draritro.birdy.model.BirdPhoto

class GroupJsonSortComparator : Comparator<BirdPhoto> {
    override fun compare(a: BirdPhoto, b: BirdPhoto): Int {
        return a.sortIndex.compareTo(b.sortIndex)
    }
}
