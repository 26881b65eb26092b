/*
 * Bundles diary days, birds, photo groups, photos and species guide covers as plain lists.
 */
package com.draritro.birdy.model

data class DiaryRestoreSnapshot(
    val days: List<DiaryDay>,
    val birds: List<Bird>,
    val groups: List<PhotoGroup>,
    val photos: List<BirdPhoto>,
    val covers: List<SpeciesGuideCover>,
)
