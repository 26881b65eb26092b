package com.draritro.birdy.ui.guide

import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.getFirstAssetIdentifier
import com.draritro.birdy.model.getPhotoCount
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
    fun getPhotoCount(): Int {
        return birds.sumOf { bird -> getPhotoCount(bird) }
    }

    /**
     * 统计观察（记录）数，按同一物种下不同观察日合并去重，避免同日多张照片虚增
     */
    fun getObservationCount(): Int {
        // Counts distinct days, not birds: photos at 09:00 and 18:00 one day plus one the next
        // give 2; empty gives 0.
        return birds
            .map { DateFormatters.startOfDay(it.bird.photoDate) }
            .distinct()
            .size
    }

    /**
     * 获取最新拍摄日期
     */
    fun getMostRecentDate(): Long {
        // An empty group yields 0L, which is not a real photo date.
        return birds.maxOfOrNull { bird -> bird.bird.photoDate } ?: 0L
    }

    fun getRepresentativeAssetId(): String? {
        // Takes the first bird, in list order, that has an asset; null only if none has one.
        return birds.firstNotNullOfOrNull { bird ->
            getFirstAssetIdentifier(bird)
        }
    }
}
