package com.draritro.birdy.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.draritro.birdy.service.ChecklistSpecies
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.util.Locale

/**
 * Bottom sheet for choosing a checklist species. The caller owns the query and the results.
 */
@Composable
fun SpeciesPickerSheet(
    query: String,
    species: List<ChecklistSpecies>,
    onQueryChange: (String) -> Unit,
    onSelect: (ChecklistSpecies) -> Unit,
    onDismiss: () -> Unit,
    testTagPrefix: String,
) {
    val focusRequester = remember { FocusRequester() }
    val searchFieldPositioned = remember { mutableStateOf(false) }
    // Focus waits until the search field is laid out, since the requester is bound to it.
    LaunchedEffect(searchFieldPositioned.value) {
        if (searchFieldPositioned.value) focusRequester.requestFocus()
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = BirdyColors.paper) {
        val content = SpeciesPickerSheetContent(
            focusRequester, testTagPrefix, query, onQueryChange, species, onSelect, onDismiss, searchFieldPositioned,
        )
        with(content) { Content() }
    }
}

/**
 * One result row: the name in the app's language over the latin name.
 */
@Composable
internal fun SpeciesPickerItem(
    species: ChecklistSpecies,
    testTagPrefix: String,
    onSelect: (ChecklistSpecies) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(species) }
            .padding(vertical = 8.dp)
            .testTag("$testTagPrefix-species-option-${species.latinName}"),
    ) {
        Text(
            text = if (Locale.getDefault().language == "zh") species.chineseName else species.englishName,
            color = BirdyColors.primaryText,
            style = BirdyType.bodyFont,
        )
        Text(text = species.latinName, color = BirdyColors.secondaryText, style = BirdyType.sansMeta)
    }
}
