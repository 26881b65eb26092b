/*
 * Suspending bird identification from a bitmap; the request overload by default ignores the
 * request and calls the bitmap-only one.
 */
package com.draritro.birdy.service.identification

import android.graphics.Bitmap

interface BirdIdentificationService {
    suspend fun identify(bitmap: Bitmap): IdentificationResult

    suspend fun identify(
        bitmap: Bitmap,
        request: IdentificationRequest,
    ): IdentificationResult = identify(bitmap)
}
