package com.draritro.birdy.ui.import_

import com.draritro.birdy.service.identification.IdentificationResult

/**
 * Convert an [IdentificationResult] into a [CanonicalIdentification]
 * by running it through the calibration pipeline.
 */
internal fun ImportViewModel.toCanonical(result: IdentificationResult): CanonicalIdentification =
        calibrate(result)
