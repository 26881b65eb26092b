/*
 * Outcome of one identification: display names, a confidence score, its source and category, and
 * whether calibration is needed, which defaults to false.
 */
package com.draritro.birdy.service.identification

import com.draritro.birdy.model.SpeciesCategory

data class IdentificationResult(
    val speciesName: String,
    val chineseName: String?,
    val latinName: String?,
    val confidence: Double,
    val source: String,
    val category: SpeciesCategory,
    val needsCalibration: Boolean = false,
)
