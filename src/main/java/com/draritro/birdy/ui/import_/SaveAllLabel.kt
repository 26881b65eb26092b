/*
 * Fills a save button's row with a label that follows the save state. While saving, it shows a
 * 16dp spinner and a 6dp gap before the saving text; otherwise it shows only the save text.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

@Composable
fun RowScope.SaveAllLabel(saveState: State<ImportSaveState>) {
    // Both checks compare against SAVING only, so every other state shows the plain save label
    // without a spinner.
    if (saveState.value == ImportSaveState.SAVING) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp).testTag("save-all-loading"),
            color = BirdyColors.accent,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(6.dp))
    }
    Text(
        text = stringResource(
            if (saveState.value == ImportSaveState.SAVING) R.string.saving else R.string.save,
        ),
        style = BirdyType.callout,
    )
}
