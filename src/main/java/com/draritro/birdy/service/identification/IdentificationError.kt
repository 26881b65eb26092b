/*
 * Closed set of failures an identification can raise. Callers can match them exhaustively, and
 * each carries a fixed message.
 */
package com.draritro.birdy.service.identification

sealed class IdentificationError(message: String) : Exception(message) {
    data object Unauthorized : IdentificationError("Authentication required")
    data object Forbidden : IdentificationError("Access forbidden")
    /**
     * Carries the quota details, such as usage and reset time, for display.
     */
    data class QuotaExceeded(val quota: RecognitionQuotaError) : IdentificationError("Recognition quota exceeded")
    data object NoAnimalDetected : IdentificationError("No animal detected in image")
    data object SpeciesNotInSelectedRegion : IdentificationError("Species not in selected region")
    data class NetworkError(val reason: String) : IdentificationError("Network error: $reason")
    data object ParseFailed : IdentificationError("Failed to parse identification response")
}
