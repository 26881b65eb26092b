/*
 * One checklist species with three names, order and family in both languages, and an optional id.
 */
package com.draritro.birdy.service

data class ChecklistSpecies(
    val chineseName: String,
    val englishName: String,
    val latinName: String,
    val order: String,
    val orderCn: String,
    val family: String,
    val familyCn: String,
    val speciesId: Int? = null
)
