/*
 * Holds a species' three names plus optional Chinese and English summaries and source texts.
 */
package com.draritro.birdy.service

data class BirdGuideEntry(
    val latinName: String,
    val chineseName: String,
    val englishName: String,
    val summaryZh: String?,
    val summaryEn: String?,
    val sourcesZh: String?,
    val sourcesEn: String?
)
