/*
 * Orders import groups by the best (lowest) rank that any member's sourceId has in the supplied
 * map.
 */
package com.draritro.birdy.ui.import_

import com.draritro.birdy.service.photo.ImportGroup

/** 按组内各项 sourceId 的最小序号排序；无序号或空组排在最后。 */
internal class GroupRankComparator(private val rank: Map<*, Int>) : Comparator<ImportGroup> {
    /**
     * An empty group, or one with no ranked members, yields Int.MAX_VALUE; e.g. members ranked 5
     * and 2 give 2.
     */
    private fun minRank(group: ImportGroup): Int =
        group.items.minOfOrNull { rank[it.sourceId] ?: Int.MAX_VALUE } ?: Int.MAX_VALUE
    override fun compare(a: ImportGroup, b: ImportGroup): Int =
        compareValues(minRank(a), minRank(b))
}
