/*
 * Orders import items by the rank of their sourceId in the supplied map.
 */
package com.draritro.birdy.ui.import_

import com.draritro.birdy.service.photo.ImportItem

/** 按 item.sourceId 对应的序号排序；无序号的项排在最后。 */
internal class ItemRankComparator(private val rank: Map<*, Int>) : Comparator<ImportItem> {
    /**
     * Unranked items map to Int.MAX_VALUE and sort after all ranked ones.
     */
    override fun compare(a: ImportItem, b: ImportItem): Int =
        compareValues(rank[a.sourceId] ?: Int.MAX_VALUE, rank[b.sourceId] ?: Int.MAX_VALUE)
}
