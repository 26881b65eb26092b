/*
 * Draws a tappable card for one bird: a thumbnail of its first photo, its display name, a
 * secondary name below it, and a confidence percentage on the right. The secondary name comes from
 * secondaryName, which picks the Latin or Chinese name based on whether the name was edited and on
 * the locale's language. The thumbnail, the secondary line and the percentage are each left out
 * when their value is null, and the remaining items close up in the row.
 */
package com.draritro.birdy.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.firstAssetIdentifier
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyDimens
import com.draritro.birdy.ui.theme.BirdyType
import java.util.Locale

@Composable
fun BirdCard(
    bird: BirdWithPhotos,
    locale: Locale = Locale.getDefault(),
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val displayNameValue = bird.displayName(locale)
    val secondaryName = secondaryName(bird, locale)
    val confidence = bird.bird.confidence
    // Confidence is read as a fraction and truncated, not rounded: 0.876 times 100 is 87.6, toInt
    // gives 87, and the badge shows "87%".
    val confidenceText = confidence?.let { "${(it * 100).toInt()}%" }
    val firstPhotoId = bird.firstAssetIdentifier

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(BirdyDimens.cardCornerRadius),
        color = BirdyColors.cardBackground
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Thumbnail
            if (firstPhotoId != null) {
                // Without a photo no placeholder is drawn, so the name column starts right at the
                // row's left padding.
                PhotoThumbnail(identifier = firstPhotoId, size = BirdyDimens.thumbSize)
            }

            // Name info
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The column's weight(1f) gives the names only the width left after the thumbnail
                // and badge, so a long name is cut with an ellipsis instead of pushing the
                // percentage off the card.
                Text(
                    text = displayNameValue,
                    color = BirdyColors.primaryText,
                    style = BirdyType.bodyFont.copy(fontSize = 14.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                if (secondaryName != null) {
                    Text(
                        text = secondaryName,
                        color = BirdyColors.secondaryText,
                        style = BirdyType.captionFont.copy(fontStyle = FontStyle.Italic),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Confidence
            if (confidenceText != null) {
                Text(
                    text = confidenceText,
                    color = BirdyColors.accent,
                    style = BirdyType.sansMeta
                )
            }
        }
    }
}

/**
 * An edited name always gets the Latin name underneath, and so does a locale whose language is
 * "zh". In every other case the Chinese name is used, with Latin as the fallback; for example, an
 * English locale with no edit and a null chineseName gives latinName. The result is null only when
 * the chosen field is null, and then the card hides the second line.
 */
private fun secondaryName(bird: BirdWithPhotos, locale: Locale): String? {
    return if (bird.bird.editedName != null) {
        bird.bird.latinName
    } else if (locale.language == "zh") {
        bird.bird.latinName
    } else {
        bird.bird.chineseName ?: bird.bird.latinName
    }
}
