/*
 * Groups one species' bird records and recomputes its totals from `birds` on every read: photos
 * summed, observations counted as distinct days, latest photo date, and a representative asset.
 */
package com.draritro.birdy.ui.guide

import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.firstAssetIdentifier
import com.draritro.birdy.model.photoCount
import com.draritro.birdy.util.DateFormatters

/**
 * 物种分组数据类
 * 按种名（speciesName）分组
 */
data class SpeciesGroup(
    val displayName: String,
    val speciesName: String,
    val chineseName: String?,
    val latinName: String?,
    val confidence: Double?,
    val identificationSource: String?,
    val birds: List<BirdWithPhotos>
) {
    /**
     * 统计照片总数
     */
    val photoCount: Int get() {
        return birds.sumOf { bird -> bird.photoCount }
    }

    /**
     * 统计观察（记录）数，按同一物种下不同观察日合并去重，避免同日多张照片虚增
     */
    val observationCount: Int get() {
        // Records from the same day count once, so three records over two days give 2.
        return birds
            .map { DateFormatters.startOfDay(it.bird.photoDate) }
            .distinct()
            .size
    }

    /**
     * 获取最新拍摄日期
     */
    val mostRecentDate: Long get() {
        // 0 when `birds` is empty.
        return birds.maxOfOrNull { bird -> bird.bird.photoDate } ?: 0L
    }

    val representativeAssetId: String? get() {
        // First bird in list order with an asset identifier wins; null if none has one.
        return birds.firstNotNullOfOrNull { bird ->
            bird.firstAssetIdentifier
        }
    }
}
