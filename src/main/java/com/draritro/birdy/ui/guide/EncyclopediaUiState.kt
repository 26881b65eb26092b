/*
 * The three states the guide screen switches between; Content carries the fetched entry.
 */
package com.draritro.birdy.ui.guide

import com.draritro.birdy.service.backend.BirdEncyclopediaEntry

/**
 * Encyclopedia backend result for the current Latin name.
 */
internal sealed interface EncyclopediaUiState {
    data object Loading : EncyclopediaUiState

    /**
     * imageIdentifier is null when the entry came from a preview.
     */
    data class Content(
        val entry: BirdEncyclopediaEntry,
        val imageIdentifier: String?,
    ) : EncyclopediaUiState

    data object Failure : EncyclopediaUiState
}
