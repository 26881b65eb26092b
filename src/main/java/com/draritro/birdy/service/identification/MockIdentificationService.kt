package com.draritro.birdy.service.identification

import android.graphics.Bitmap
import com.draritro.birdy.model.SpeciesCategory
import kotlinx.coroutines.delay

// Returns a fixed identification result after a short delay
class MockIdentificationService : BirdIdentificationService {
    override suspend fun identify(
        bitmap: Bitmap
    ): IdentificationResult {
        delay(500) // simulate some loading time
        // The bitmap is never read, so every call returns this same species and 0.95 confidence.
        return IdentificationResult(
            "Red-billed Leiothrix",
            "红嘴相思鸟",
            "Leiothrix lutea",
            0.95,
            "mock",
            SpeciesCategory.BIRD
        )
    }
}
