/*
 * Four stateless composables draw the import screen's status pieces from values the caller has
 * already worked out: a banner that names new species, a quota notice, a progress panel, and one
 * tile per import row. Each one reads only its arguments and string resources. User actions go
 * back out through the onUpgrade and onClick callbacks. LiferBanner emits nothing for an empty
 * list, and the progress panel guards against a zero total. Each surface carries a test tag so UI
 * tests can find it.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.common.PhotoThumbnail
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.util.Locale

/** Names the batch's lifers; shows nothing while there are none. */
@Composable
fun LiferBanner(species: List<String>, locale: Locale) {
    // Returning before any layout is emitted means the banner takes up no space at all.
    if (species.isEmpty()) return
    // Only the language code is checked, so every zh region uses the ideographic comma; for
    // example ["A","B"] becomes "A、B" in zh and "A, B" everywhere else.
    val names = species.joinToString(if (locale.language == "zh") "、" else ", ")
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("import-lifer-banner"),
        shape = RoundedCornerShape(14.dp),
        color = BirdyColors.liferGoldLight,
    ) {
        // The joined names fill a single placeholder, so each translation decides where the list
        // sits in its sentence.
        Text(
            stringResource(R.string.lifer_banner_long, names),
            modifier = Modifier.padding(14.dp),
            color = BirdyColors.functionalText,
            style = BirdyType.sansBody,
        )
    }
}

/** Tells that the daily limit stopped identification; the upgrade action shows only with paid features. */
@Composable
fun QuotaBanner(onUpgrade: () -> Unit, paidFeaturesVisible: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("import-quota-banner"),
        shape = RoundedCornerShape(14.dp),
        color = BirdyColors.accent.copy(alpha = 0.14f),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(stringResource(R.string.import_quota_limited_detail), color = BirdyColors.accentInk, style = BirdyType.sansBody)
            // When paid features are hidden, the column holds only the detail text and onUpgrade
            // cannot be reached.
            if (paidFeaturesVisible) {
                TextButton(onClick = onUpgrade) { Text(stringResource(R.string.upgrade_plus)) }
            }
        }
    }
}

/** How many of the rows that can be organized have a species, and how many failed. */
@Composable
fun OrganizerProgressPanel(resolvedCount: Int, failedCount: Int, resolvableCount: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("import-progress"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The label is plain concatenation; for example, 3 resolved out of 5 reads as the
        // organized string followed by " 3/5".
        Text(
            "${stringResource(R.string.organized)} $resolvedCount/$resolvableCount",
            color = BirdyColors.primaryText,
            style = BirdyType.sansBody,
        )
        // Float division by a zero total would give NaN, so a zero total maps to 0f instead; 3 of
        // 4 gives 0.75f.
        LinearProgressIndicator(
            progress = { if (resolvableCount == 0) 0f else resolvedCount.toFloat() / resolvableCount },
            modifier = Modifier.fillMaxWidth(),
        )
        // The failure line appears only when at least one row failed or hit the quota.
        if (failedCount > 0) {
            Text("${stringResource(R.string.import_failed)}: $failedCount", color = BirdyColors.secondaryText, style = BirdyType.sansMeta)
        }
    }
}

/** One row of the import: its first photo and its species, or what stands in for one. */
@Composable
fun OrganizerTile(
    result: PendingBirdResult,
    isChinese: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The first matching branch wins, so a row with a species name shows that name even if it is
    // also marked duplicate or failed. In Chinese the chineseName is shown, falling back to
    // speciesName when it is null.
    val label = when {
        result.hasSpeciesName -> if (isChinese) result.chineseName ?: result.speciesName else result.speciesName
        result.isDuplicate -> stringResource(R.string.already_imported)
        result.isPending -> stringResource(R.string.identifying_label)
        result.isFailed -> stringResource(R.string.import_failed)
        result.isQuotaLimited -> stringResource(R.string.quick_quota_limited)
        else -> stringResource(R.string.unidentified)
    }
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .testTag("import-tile"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A row with no asset identifiers draws only its label. The selection border sits on the
        // thumbnail, so such a row never looks selected.
        result.assetIdentifiers.firstOrNull()?.let { identifier ->
            PhotoThumbnail(
                identifier = identifier,
                size = 104.dp,
                cornerRadius = 10.dp,
                modifier = if (isSelected) Modifier.border(2.dp, BirdyColors.accent, RoundedCornerShape(10.dp)) else Modifier,
            )
        }
        Text(label, color = BirdyColors.primaryText, style = BirdyType.sansMeta, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
