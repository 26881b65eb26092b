/*
 * Tries the primary service first, and uses the fallback only when the primary reports no animal
 * or a parse failure. Network errors are logged and rethrown. Any other exception, and any error
 * from the fallback, propagates unchanged.
 */
package com.draritro.birdy.service.identification

import android.graphics.Bitmap
import android.util.Log

class CompositeIdentificationService(
    private val primary: BirdIdentificationService = DongniaoIdentificationService(),
    private val fallback: BirdIdentificationService = LLMIdentificationService(),
) : BirdIdentificationService {
    /**
     * Only the bitmap overload is overridden, so the request overload reaches the primary without
     * its request.
     */
    override suspend fun identify(bitmap: Bitmap): IdentificationResult {
        return try {
            primary.identify(bitmap)
        } catch (error: IdentificationError.NoAnimalDetected) {
            Log.i(TAG, "Primary reported no animal; trying fallback identification")
            fallback.identify(bitmap)
        } catch (error: IdentificationError.ParseFailed) {
            Log.i(TAG, "Primary parse failed; trying fallback identification")
            fallback.identify(bitmap)
        } catch (error: IdentificationError.NetworkError) {
            Log.e(TAG, "Primary network error; not using fallback: ${error.reason}", error)
            throw error
        }
    }

    companion object {
        private const val TAG = "CompositeIdentification"
    }
}
