/*
 * Draws a bird species search sheet from values held by the caller: a title row with a done
 * button, a single-line search field and a scrolling list of suggested species. The caller owns
 * the query and the suggestions, so typing only reports text through onQueryChange and the screen
 * changes once new values are passed back in. The search field sets searchFieldPositioned when it
 * is laid out, which tells the caller the focusRequester is attached and can be asked for focus.
 */
package com.draritro.birdy.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.draritro.birdy.R
import com.draritro.birdy.service.ChecklistSpecies
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

internal class SpeciesPickerSheetContent(
    private val focusRequester: FocusRequester,
    private val testTagPrefix: String,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val suggestions: List<ChecklistSpecies>,
    private val onSelect: (ChecklistSpecies) -> Unit,
    private val onDismiss: () -> Unit,
    private val searchFieldPositioned: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(560.dp)
                .padding(horizontal = 18.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = stringResource(R.string.edit_species),
                    color = BirdyColors.primaryText,
                    style = BirdyType.titleFont
                )
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.done))
                }
            }

            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .onGloballyPositioned { searchFieldPositioned.value = true }
                    .testTag("$testTagPrefix-species-search-field"),
                placeholder = { Text(stringResource(R.string.search_birds)) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )

            Spacer(Modifier.height(12.dp))

            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by latinName, so each latin name must appear once in suggestions,
                // because Compose rejects duplicate keys in a lazy list.
                items(suggestions.size, key = { suggestions[it].latinName }) { index ->
                    val species = suggestions[index]
                    SpeciesPickerItem(
                        species = species,
                        testTagPrefix = testTagPrefix,
                        onSelect = onSelect
                    )
                }
            }
        }
    }
}
