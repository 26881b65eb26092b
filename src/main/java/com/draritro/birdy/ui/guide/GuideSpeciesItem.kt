/*
 * Holds one species row for the guide, with its taxonomy category, photo and observation counts,
 * and whether it is recorded or locked.
 */
package com.draritro.birdy.ui.guide

data class GuideSpeciesItem(
    val id: String,
    val displayName: String,
    val speciesName: String,
    val chineseName: String?,
    val latinName: String?,
    val category: GuideTaxonomyCategory,
    val photoCount: Int,
    val observationCount: Int = 0,
    val addedDate: Long?,
    val representativeAssetId: String?,
    val status: GuideSpeciesStatus = GuideSpeciesStatus.RECORDED,
    val speciesGroup: SpeciesGroup? = null,
)
