/*
 * Shows the current language label in secondary meta text, then a 4 dp gap and a chevron, all
 * placed by the caller's layout.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

@Composable
internal fun LanguageRow(
    isChinese: Boolean,
) {
    // The label comes only from the isChinese flag passed in.
    Text(
        text = currentLanguageLabel(isChinese = isChinese),
        style = BirdyType.sansMeta,
        color = BirdyColors.secondaryText,
    )
    Spacer(Modifier.width(4.dp))
    ChevronIcon()
}
