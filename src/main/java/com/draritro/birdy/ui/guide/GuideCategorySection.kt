package com.draritro.birdy.ui.guide

/**
 * A Browse-by-Category section ready to render.
 *
 * @param category the category this section represents.
 * @param recordedCount number of recorded species in this category.
 * @param totalCount total number of species in this category.
 * @param items all species in this category.
 */
data class GuideCategorySection(
    val category: GuideTaxonomyCategory,
    val recordedCount: Int,
    val totalCount: Int,
    val items: List<GuideSpeciesItem>,
)
