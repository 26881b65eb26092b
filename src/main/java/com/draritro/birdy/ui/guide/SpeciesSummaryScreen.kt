/*
 * Shows every complete record of one species, newest first, with counts of observations and photos
 * above the list. The records come from the repository's observeAll flow. Each emission is
 * filtered by speciesObservations off the main thread. Matching resolves both the requested name
 * and each record's names through the checklist, so the same species is found whether a Latin name
 * or a display name was handed in.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.allPhotos
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.isComplete
import com.draritro.birdy.model.locationName
import com.draritro.birdy.service.BirdChecklist
import com.draritro.birdy.ui.common.PhotoThumbnail
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * One species' observations, newest first; a tap opens that record. [latinName] is the id the
 * wall and the life list hand on: the checklist Latin name, or the display name without one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeciesSummaryScreen(
    latinName: String,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
) {
    val app = BirdyApp.instance
    // The flow is rebuilt only when latinName changes. Until its first emission the list is empty,
    // so the counts read zero and the title falls back to latinName.
    val observations by remember(latinName) {
        app.birdRepository.observeAll()
            .map { birds -> speciesObservations(birds, latinName, app.birdChecklist) }
            .flowOn(Dispatchers.Default)
    }.collectAsState(initial = emptyList())
    // Built once per screen with the default locale's medium date style.
    val dateFormat = remember { DateFormat.getDateInstance(DateFormat.MEDIUM) }

    // The title uses the newest observation's display name, or the raw latinName when there are
    // none.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = observations.firstOrNull()?.bird?.displayName ?: latinName,
                        color = BirdyColors.primaryText,
                        style = BirdyType.headline,
                    )
                },
                navigationIcon = { GuideBackButton(onBack) },
            )
        },
        containerColor = BirdyColors.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .testTag("species-summary-list"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Text(
                    text = stringResource(R.string.species_summary_observations),
                    color = BirdyColors.primaryText,
                    style = BirdyType.titleFont,
                )
                // Photos are counted across all observations. For example, records with 2, 0 and 1
                // assets give 3.
                Text(
                    text = stringResource(
                        R.string.species_summary_observation_photo_count,
                        observations.size,
                        observations.sumOf { it.assetIdentifiers.size },
                    ),
                    color = BirdyColors.secondaryText,
                    style = BirdyType.sansMeta,
                )
            }
            // Rows are keyed by record id, so they keep their identity when a new emission
            // reorders the list.
            items(observations, key = { it.bird.bird.id }) { observation ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("species-summary-row")
                        .clickable { onOpenDetail(observation.bird.bird.id) },
                    shape = RoundedCornerShape(10.dp),
                    color = BirdyColors.cardBackground,
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the first asset becomes the thumbnail. A record without assets gets
                        // neither thumbnail nor spacer.
                        observation.assetIdentifiers.firstOrNull()?.let { identifier ->
                            PhotoThumbnail(identifier = identifier, size = 48.dp)
                            Spacer(Modifier.width(10.dp))
                        }
                        Column {
                            // photoDate is passed to Date(long), which reads it as epoch
                            // milliseconds.
                            Text(
                                text = dateFormat.format(Date(observation.photoDate)),
                                color = BirdyColors.primaryText,
                                style = BirdyType.bodyFont,
                            )
                            observation.locationName?.let {
                                Text(text = it, color = BirdyColors.secondaryText, style = BirdyType.sansMeta)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Complete records whose checklist Latin name (else their own) or display name is [latinName]. A
 * name that the checklist knows (a life list row without a Latin name hands on its display name)
 * stands for that checklist species.
 */
internal fun speciesObservations(
    birds: List<BirdWithPhotos>,
    latinName: String,
    checklist: BirdChecklist,
): List<SpeciesSummaryObservation> {
    // The requested name is mapped to the checklist's Latin name when the checklist knows it. For
    // example, a life-list display name becomes that species' Latin name, and an unknown name is
    // kept as given.
    val wanted = checklist.exactMatch(latinName)?.latinName ?: latinName
    return birds
        .filter { record ->
            val bird = record.bird
            // A record's canonical name comes from a checklist match on its Chinese, species or
            // Latin name, and otherwise from its own Latin name.
            val canonical = checklist.exactMatch(bird.chineseName, bird.speciesName, bird.latinName)?.latinName
                ?: bird.latinName
            // Incomplete records never match. The Latin comparison ignores case, while the
            // display-name test compares exactly against the raw argument rather than the resolved
            // name.
            bird.isComplete && (canonical.equals(wanted, ignoreCase = true) || record.displayName == latinName)
        }
        .sortedByDescending { it.bird.photoDate }
        .map { record ->
            SpeciesSummaryObservation(
                bird = record,
                photoDate = record.bird.photoDate,
                assetIdentifiers = record.allPhotos.map { it.assetIdentifier },
                locationName = record.locationName,
            )
        }
}
