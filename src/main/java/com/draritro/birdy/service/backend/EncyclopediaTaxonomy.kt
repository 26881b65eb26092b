/*
 * Holds optional Chinese and scientific names for taxonomic order and family.
 */
package com.draritro.birdy.service.backend

data class EncyclopediaTaxonomy(
    val orderChinese: String?,
    val orderScientific: String?,
    val familyChinese: String?,
    val familyScientific: String?,
)
