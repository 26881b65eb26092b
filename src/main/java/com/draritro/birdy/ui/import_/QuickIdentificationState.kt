/*
 * Lists the quick identification screen's states: waiting for a photo, identifying, a result, no
 * species, a quota limit carrying its error, or a failure message.
 */
package com.draritro.birdy.ui.import_

import com.draritro.birdy.service.identification.IdentificationResult
import com.draritro.birdy.service.identification.RecognitionQuotaError

sealed interface QuickIdentificationState {
    data object Identifying : QuickIdentificationState
    data class Result(val result: IdentificationResult) : QuickIdentificationState
    data object NoSpecies : QuickIdentificationState
    data class QuotaLimited(val quota: RecognitionQuotaError) : QuickIdentificationState
    data class Failed(val message: String) : QuickIdentificationState
    data object WaitingForPhoto : QuickIdentificationState
}
