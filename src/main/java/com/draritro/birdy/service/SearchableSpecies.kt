package com.draritro.birdy.service

/**
 * Pairs a checklist species with its full and initial pinyin strings.
 */
data class SearchableSpecies(
    val species: ChecklistSpecies,
    val pinyinFull: String,
    val pinyinInitials: String
)
