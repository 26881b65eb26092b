/*
 * Renders a finished quick identification as one centered column: the result name, an optional
 * Latin name, capture time and place, a link to the bird guide, the advanced-recognition action
 * and a plus hint. Each section after the title appears only when its nullable input is present or
 * a view-model flag allows it. The Latin name controls both the subtitle and the guide link, so
 * the two appear together. User actions leave through onOpenBirdGuide and viewModel::tryAdvanced.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.draritro.birdy.R
import com.draritro.birdy.service.identification.RecognitionUsage
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun ResultContent(
    resultName: String,
    value: QuickIdentificationState.Result,
    viewModel: QuickIdentificationViewModel,
    advancedUsage: RecognitionUsage?,
    advancedEnabled: Boolean,
    paidFeaturesVisible: Boolean,
    capturedAt: Long?,
    locationName: String?,
    onOpenBirdGuide: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The display name is capped at two lines and ends in an ellipsis, so a long name cannot
        // push the sections below out of place.
        Text(
            text = resultName,
            color = BirdyColors.primaryText,
            style = BirdyType.largeTitle,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        // A null or blank Latin name is skipped here; the guide link below uses the same filter,
        // so neither appears without the other.
        value.result.latinName?.takeIf(String::isNotBlank)?.let { latinName ->
            Text(
                text = latinName,
                color = BirdyColors.secondaryText,
                style = BirdyType.bodyFont,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // The spacer and metadata column appear only when at least one of time or location exists,
        // which avoids an empty gap under the title.
        if (capturedAt != null || locationName != null) {
            Spacer(Modifier.height(18.dp))
            Column(
                modifier = Modifier.testTag("quick-identification-metadata"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The timestamp goes to Date(Long), so it is read as epoch milliseconds, and the
                // pattern uses a 24-hour clock (HH).
                capturedAt?.let { timestamp ->
                    // Chinese locales get a native date pattern, everything else a short English one.
                    val pattern = if (Locale.getDefault().language == "zh") {
                        "yyyy\u5e74M\u6708d\u65e5 HH:mm"
                    } else {
                        "MMM d, yyyy HH:mm"
                    }
                    Text(
                        text = "\u25a3  " + SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp)),
                        color = BirdyColors.secondaryText,
                        style = BirdyType.sansMeta,
                    )
                }
                // The location is kept to one line with an ellipsis.
                locationName?.let { location ->
                    Text(
                        text = "\u2316  $location",
                        color = BirdyColors.secondaryText,
                        style = BirdyType.sansMeta,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        value.result.latinName?.takeIf(String::isNotBlank)?.let { latinName ->
            Spacer(Modifier.height(18.dp))
            // The whole full-width surface is the tap target, and it passes the Latin name, not
            // the display name, to onOpenBirdGuide, while the label shows resultName.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenBirdGuide(latinName) }
                    .testTag("quick-identification-guide-link"),
                color = BirdyColors.accent.copy(alpha = 0.14f),
                shape = RoundedCornerShape(14.dp),
            ) {
                GuideLinkContent(birdName = resultName)
            }
        }
        // A null advancedUsage falls back to DEFAULT_ADVANCED_USAGE, so the action always gets a
        // usage value.
        if (viewModel.shouldShowAdvanced) {
            Spacer(Modifier.height(14.dp))
            AdvancedRecognitionAction(
                advancedUsage ?: QuickIdentificationViewModel.DEFAULT_ADVANCED_USAGE,
                advancedEnabled,
                paidFeaturesVisible,
                viewModel::tryAdvanced,
            )
        }
        // The hint needs both flags: paid features visible and the current result coming from
        // advanced recognition.
        if (paidFeaturesVisible && viewModel.isAdvancedResult) {
            Text(
                text = stringResource(R.string.advanced_result_plus_hint),
                color = BirdyColors.secondaryText,
                style = BirdyType.sansMeta,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .testTag("quick-advanced-plus-hint"),
            )
        }
    }
}
