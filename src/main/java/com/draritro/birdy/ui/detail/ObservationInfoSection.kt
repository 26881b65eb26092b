package com.draritro.birdy.ui.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.common.AwaitingSpeciesBadge
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.util.Locale

/**
 * Name, latin name, date, place and notes of the selected record. The latin name opens the guide
 * only when onOpenBirdGuide is given.
 */
@Composable
internal fun ObservationInfoSection(
    birdName: String,
    showsNameLoadingIndicator: Boolean,
    latinName: String?,
    photoDate: Long,
    locationName: String,
    texts: List<String>,
    locale: Locale,
    onOpenBirdGuide: (() -> Unit)?,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp).testTag("record-observation-info"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(birdName, color = BirdyColors.primaryText, style = BirdyType.titleFont, modifier = Modifier.testTag("record-bird-name"))
            // A record still waiting for its species shows the badge beside the name.
            if (showsNameLoadingIndicator) AwaitingSpeciesBadge()
        }
        latinName?.takeIf { it.isNotBlank() }?.let { latin ->
            Text(
                text = latin,
                color = BirdyColors.secondaryText,
                style = BirdyType.sansMeta.copy(fontStyle = FontStyle.Italic),
                modifier = if (onOpenBirdGuide != null) Modifier.clickable(onClick = onOpenBirdGuide).testTag("record-open-guide") else Modifier,
            )
        }
        Text(SpeciesDetailDateTime.format(photoDate, locale), color = BirdyColors.secondaryText, style = BirdyType.sansMeta)
        if (locationName.isNotBlank()) {
            Text(locationName, color = BirdyColors.secondaryText, style = BirdyType.sansMeta, modifier = Modifier.testTag("record-location-name"))
        }
        texts.forEach { text -> Text(text, color = BirdyColors.primaryText, style = BirdyType.bodyFont) }
    }
}
