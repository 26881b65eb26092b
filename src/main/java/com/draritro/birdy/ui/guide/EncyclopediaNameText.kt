package com.draritro.birdy.ui.guide

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.draritro.birdy.ui.theme.BirdyType

/**
 * Renders the encyclopedia common name: the Chinese name when [isChinese],
 * otherwise the English name. Shows empty text while no content is loaded.
 */
@Composable
internal fun EncyclopediaNameText(
    encyclopediaState: MutableState<EncyclopediaUiState>,
    isChinese: Boolean,
) {
    // Loading and Failure both yield null here, so the name renders as empty text until Content
    // arrives.
    val content = encyclopediaState.value as? EncyclopediaUiState.Content
    val names = content?.entry?.names
    val display = if (names == null) null else if (isChinese) names.chinese else names.english
    Text(
        text = display ?: "",
        style = BirdyType.bodyFont,
    )
}
