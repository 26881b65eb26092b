/*
 * Renders a full-width button that starts bulk identification by calling the view model's
 * identifyUnorganized, and reflects that run's progress. It reads shared Compose state from the
 * caller: the selected ids and the bulk identification state decide whether it is enabled and what
 * it shows.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

@Composable
fun LazyItemScope.IdentifyAllDraftsButton(
    viewModel: ImportViewModel,
    selectedIds: MutableState<Set<String>>,
    bulkIdentificationState: State<BulkIdentificationState>,
    bulkButtonCount: Int,
) {
    // The button is enabled only when no ids are selected and no bulk run is going. With one
    // selected id, or while isRunning is true, clicks have no effect.
    Button(
        onClick = viewModel::identifyUnorganized,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(50.dp)
            .testTag("identify-all-drafts-button"),
        enabled = selectedIds.value.isEmpty() && !bulkIdentificationState.value.isRunning,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = BirdyColors.functionalText,
            contentColor = BirdyColors.liferGoldLight,
        ),
    ) {
        // A spinner and an 8dp gap appear before the label only while the run is active. The label
        // itself shows in every state.
        if (bulkIdentificationState.value.isRunning) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp).testTag("identify-all-drafts-loading"),
                color = BirdyColors.liferGoldLight,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        // bulkButtonCount fills the count placeholder in the string resource and is passed through
        // unchanged.
        Text(
            text = stringResource(R.string.identify_individually, bulkButtonCount),
            style = BirdyType.callout,
        )
    }
}
