/*
 * Pairs a Latin species name with the category the catalog files it under.
 */
package com.draritro.birdy.ui.guide

data class GuideColdStartSpecies(
    val latinName: String,
    val category: GuideTaxonomyCategory,
)
