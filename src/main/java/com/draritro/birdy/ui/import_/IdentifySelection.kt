/*
 * Identifies a selection of rows as one subject. All selected rows are marked as identifying in
 * one state update. Only the earliest-captured row goes through identifySingle under the
 * semaphore. Its species fields, status and quota are then copied onto every selected row. The
 * progress summary is refreshed after each update, and lifers are recomputed last because species
 * may have changed.
 */
package com.draritro.birdy.ui.import_

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withPermit

internal suspend fun ImportViewModel.identifySelection(candidates: List<PendingBirdResult>) {
        // 单次 _results.update 批量将选中行标记为 IDENTIFYING
        val candidateIds = candidates.mapTo(LinkedHashSet()) { it.id }
        _results.update { rows ->
            rows.map { row ->
                if (row.id in candidateIds) row.copy(
                    status = ImportRowStatus.IDENTIFYING,
                    attemptState = IdentificationAttemptState.IN_PROGRESS,
                ) else row
            }
        }
        refreshProgressSummary()
        // 以拍摄时间最早的一行为代表进行识别，结果套用到所有选中行
        val earliest = candidates.minBy { it.capturedAt ?: Long.MAX_VALUE }
        val enriched = identificationSemaphore.withPermit {
            identifySingle(
                earliest.copy(
                    status = ImportRowStatus.IDENTIFYING,
                    attemptState = IdentificationAttemptState.IN_PROGRESS,
                )
            )
        }
        // Only identification fields, status and quota are copied, so each row keeps its own
        // id and capture data.
        _results.update { rows ->
            rows.map { row ->
                if (row.id in candidateIds) row.copy(
                    speciesName = enriched.speciesName,
                    chineseName = enriched.chineseName,
                    latinName = enriched.latinName,
                    speciesId = enriched.speciesId,
                    confidence = enriched.confidence,
                    source = enriched.source,
                    speciesCategory = enriched.speciesCategory,
                    quota = enriched.quota,
                    status = enriched.status,
                    attemptState = enriched.attemptState,
                ) else row
            }
        }
        refreshProgressSummary()
        recomputeLifers()
    }
