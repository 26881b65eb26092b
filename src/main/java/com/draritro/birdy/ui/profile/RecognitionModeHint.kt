/*
 * Shows a short hint for the chosen recognition mode, using the theme's meta type style and
 * secondary text colour.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.draritro.birdy.R
import com.draritro.birdy.service.identification.RecognitionMode
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

@Composable
internal fun RecognitionModeHint(recognitionMode: RecognitionMode) {
    Text(
        text = stringResource(
            if (recognitionMode == RecognitionMode.STANDARD) {
                R.string.recognition_standard_hint
            } else {
                R.string.recognition_advanced_hint
            }
        ),
        style = BirdyType.sansMeta,
        color = BirdyColors.secondaryText
    )
}
