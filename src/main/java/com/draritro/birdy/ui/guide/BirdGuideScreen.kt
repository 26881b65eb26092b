/*
 * Shows a species encyclopedia page for a Latin name, moving through loading, failure and content
 * states. BirdGuideScreen's effect first looks up the bundled guide entry. It then either adopts
 * the preview inputs, or resolves the name to a checklist species id, fetches the entry and caches
 * its image. The outcome goes into one EncyclopediaUiState that both the top-bar title and the
 * body read. Content goes to EncyclopediaArticle, where chapter tabs choose which sections show;
 * failure shows a retry button that bumps a counter keyed into the effect, so the whole load runs
 * again.
 */
package com.draritro.birdy.ui.guide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.service.BirdGuide
import com.draritro.birdy.service.BirdGuideEntry
import com.draritro.birdy.service.backend.BirdEncyclopediaEntry
import com.draritro.birdy.ui.common.PaperBackground
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passing encyclopediaPreview or encyclopediaPreviewState fixes the encyclopedia state instead of
 * fetching; when both are given the preview entry wins.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BirdGuideScreen(
    latinName: String,
    onNavigateUp: () -> Unit,
    guide: BirdGuide = BirdyApp.instance.birdGuide,
    encyclopediaPreview: BirdEncyclopediaEntry? = null,
    encyclopediaPreviewState: EncyclopediaPreviewState? = null
) {
    // Only the language code is compared, so every zh locale variant picks Chinese names and any
    // other language falls back to English.
    val isChinese = Locale.getDefault().language == "zh"
    // Keyed on latinName, so switching species drops the old guide entry until the effect loads
    // the new one.
    val entry = remember(latinName) { mutableStateOf<BirdGuideEntry?>(null) }
    // Retry counter; its value is a LaunchedEffect key, so each increment restarts the whole load.
    val retryRequest = remember(latinName) { mutableStateOf(0) }
    // Seeded from the preview inputs so the first frame already matches them; otherwise it starts
    // as Loading, which holds until the effect writes a result.
    val encyclopediaState = remember(latinName, encyclopediaPreview, encyclopediaPreviewState) {
        mutableStateOf<EncyclopediaUiState>(
            when {
                encyclopediaPreview != null -> EncyclopediaUiState.Content(encyclopediaPreview, null)
                encyclopediaPreviewState == EncyclopediaPreviewState.FAILURE -> EncyclopediaUiState.Failure
                else -> EncyclopediaUiState.Loading
            },
        )
    }

    // Reruns whenever the species, guide, retry count or preview inputs change, and a rerun
    // cancels the previous run so its later writes never happen.
    LaunchedEffect(latinName, guide, retryRequest.value, encyclopediaPreview, encyclopediaPreviewState) {
        // The guide lookup runs on every pass, retries included, and finishes before any
        // encyclopedia work starts.
        entry.value = withContext(Dispatchers.Default) { lookupGuideEntry(guide, latinName) }
        // A preview entry skips everything after the guide lookup, including the checklist lookup
        // and the fetch.
        if (encyclopediaPreview != null) {
            encyclopediaState.value = EncyclopediaUiState.Content(encyclopediaPreview, null)
            return@LaunchedEffect
        }
        // Forced states map directly: LOADING stays on the skeleton and FAILURE shows the failure
        // view, so retrying a forced failure lands on Failure again.
        if (encyclopediaPreviewState != null) {
            encyclopediaState.value = if (encyclopediaPreviewState == EncyclopediaPreviewState.LOADING) {
                EncyclopediaUiState.Loading
            } else {
                EncyclopediaUiState.Failure
            }
            return@LaunchedEffect
        }

        // Reset to Loading first so a retry from the failure view shows the skeleton while the
        // fetch runs.
        encyclopediaState.value = EncyclopediaUiState.Loading
        // A name missing from the checklist fails at once without calling the service.
        val speciesId = withContext(Dispatchers.Default) { findSpeciesId(latinName) }
        if (speciesId == null) {
            encyclopediaState.value = EncyclopediaUiState.Failure
            return@LaunchedEffect
        }
        // Fetch and image caching share one runCatching, so a throw from either yields Failure,
        // and the cache's return value becomes the Content image identifier; a
        // CancellationException is rethrown rather than turned into Failure, so a restarted or
        // disposed effect stops instead of writing a stale state.
        encyclopediaState.value = runCatching {
            val loaded = BirdyApp.instance.encyclopediaService.fetch(speciesId)
            val image = BirdyApp.instance.encyclopediaImageCache.cache(loaded.speciesId, loaded.image)
            EncyclopediaUiState.Content(loaded, image)
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            EncyclopediaUiState.Failure
        }
    }

    // The title reads the same state object as the body, so it stays blank until Content arrives.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    EncyclopediaNameText(encyclopediaState = encyclopediaState, isChinese = isChinese)
                },
                navigationIcon = {
                    GuideBackButton(onNavigateUp)
                }
            )
        },
        containerColor = BirdyColors.background
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Drawn first so the Box stacks every state's content above it.
            PaperBackground()
            // Any state other than Content or Loading, which here is Failure, shows the retry
            // view.
            when (val state = encyclopediaState.value) {
                is EncyclopediaUiState.Content -> EncyclopediaArticle(
                    entry = state.entry,
                    imageIdentifier = state.imageIdentifier,
                    guideEntry = entry.value,
                    guide = guide,
                    isChinese = isChinese
                )
                is EncyclopediaUiState.Loading -> BirdGuideLoading()
                else -> BirdGuideFailure {
                    // Bumping the counter changes the effect key and restarts the load.
                    retryRequest.value += 1
                }
            }
        }
    }
}

/**
 * Renders a loaded entry from top to bottom; the overview, facts and attribution show whenever
 * present, while only the selected chapter's sections appear below the tabs.
 */
@Composable
private fun EncyclopediaArticle(
    entry: BirdEncyclopediaEntry,
    imageIdentifier: String?,
    guideEntry: BirdGuideEntry?,
    guide: BirdGuide,
    isChinese: Boolean
) {
    // Each tab pairs a label with the section keys it shows, in display order, and list position
    // is the tab index used for selection and test tags; the overview key belongs to no tab and is
    // drawn above them.
    val chapters = listOf(
        R.string.encyclopedia_features to listOf("appearance", "identification", "vocalization"),
        R.string.encyclopedia_life_behavior to listOf("habits", "breeding"),
        R.string.encyclopedia_geographic_range to listOf("distribution"),
        R.string.encyclopedia_conservation_status to listOf("conservation"),
    )
    // Opens on the first chapter holding any section; an entry with only distribution opens on
    // index 2. With no matching section, indexOfFirst gives -1, which is clamped to 0, and keying
    // on speciesId resets the choice for a new species.
    val selectedChapterIndex = remember(entry.speciesId) {
        mutableStateOf(
            chapters.indexOfFirst { (_, keys) -> keys.any(entry.sections::containsKey) }
                .coerceAtLeast(0),
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .testTag("bird-guide-encyclopedia"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Taxonomy header
        val taxonomyLine = listOf(
            entry.taxonomy.orderScientific ?: entry.taxonomy.orderChinese,
            entry.taxonomy.familyScientific ?: entry.taxonomy.familyChinese,
        )
            .filterNotNull()
            .joinToString(" · ")
        // The header prefers scientific names over Chinese; an entry with neither yields an empty
        // string and the line is skipped.
        if (taxonomyLine.isNotBlank()) {
            Text(
                text = taxonomyLine.uppercase(Locale.ROOT),
                color = BirdyColors.accentInk,
                style = BirdyType.eyebrow
            )
        }

        // A missing name in the chosen language leaves an empty title rather than falling back to
        // the other language.
        Text(
            text = (if (isChinese) entry.names.chinese else entry.names.english) ?: "",
            color = BirdyColors.primaryText,
            style = BirdyType.display
        )

        // Name in the other language
        val subtitle = if (isChinese) entry.names.english else entry.names.chinese
        // A null or blank subtitle hides the line.
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = BirdyColors.secondaryText,
                style = BirdyType.headline
            )
        }

        // Scientific name
        Text(
            text = entry.names.scientific ?: "",
            color = BirdyColors.proGold,
            style = BirdyType.headline.copy(fontStyle = FontStyle.Italic)
        )

        HorizontalDivider(color = BirdyColors.dividerLight)

        // Fact row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Missing values show an em dash so all three columns keep their layout.
            EncyclopediaFact("IUCN", entry.iucnStatus ?: "—")
            EncyclopediaFact("IOC STATUS", if (!entry.iucnStatus.isNullOrBlank()) "Accepted" else "—")
            // Keeps the text before the first comma, so "Name, extra" shows "Name"; a value
            // without a comma shows whole.
            EncyclopediaFact("AUTHORITY", entry.authority?.substringBefore(',') ?: "—")
        }

        HorizontalDivider(color = BirdyColors.dividerLight)

        // Overview
        entry.sections["overview"]?.let { overviewText ->
            Text(
                text = overviewText,
                color = BirdyColors.primaryText,
                lineHeight = 25.sp,
                style = BirdyType.bodyFont
            )
        }

        // Chapter tabs. Large font scales switch to a two-column grid.
        if (LocalDensity.current.fontScale > 1.15f) {
            // Both tab layouts tag each tab by the same chapter index, so selection and tags match
            // whichever layout is active.
            Column(
                modifier = Modifier.fillMaxWidth().testTag("bird-guide-section-tabs"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // chunked(2) on the four chapters yields two full rows, and withIndex keeps each
                // tab's original index for selection.
                chapters.withIndex().chunked(2).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { chapter ->
                            EncyclopediaChapterTab(
                                labelRes = chapter.value.first,
                                selected = selectedChapterIndex.value == chapter.index,
                                onClick = { selectedChapterIndex.value = chapter.index },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("bird-guide-chapter-${chapter.index}"),
                            )
                        }
                        // Pads a short last row with a weighted spacer so a lone tab keeps half
                        // the width instead of stretching; full rows repeat this zero times.
                        repeat(2 - row.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        } else {
            // In the default layout all four tabs share one row equally by weight.
            Row(
                modifier = Modifier.fillMaxWidth().testTag("bird-guide-section-tabs"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                chapters.forEachIndexed { index, chapter ->
                    EncyclopediaChapterTab(
                        labelRes = chapter.first,
                        selected = selectedChapterIndex.value == index,
                        onClick = { selectedChapterIndex.value = index },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("bird-guide-chapter-$index"),
                    )
                }
            }
        }

        // Keys absent from sections are skipped with return@forEach, which acts as continue, so a
        // chapter with none of its keys renders nothing below the tabs.
        chapters[selectedChapterIndex.value].second.forEach { key ->
            val sectionText = entry.sections[key] ?: return@forEach
            // The heading resource comes from sectionLabel, so an unlisted key still gets a
            // generic label.
            Text(
                text = stringResource(key.sectionLabel()),
                color = BirdyColors.primaryText,
                style = BirdyType.display,
                modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
            )
            // Tinted card behind each section body; the content tag embeds the key, so each
            // section can be found on its own.
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = BirdyColors.accent.copy(alpha = 0.10f),
            ) {
                Text(
                    text = sectionText,
                    color = BirdyColors.primaryText,
                    lineHeight = 25.sp,
                    style = BirdyType.bodyFont,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(18.dp)
                        .testTag("bird-guide-section-$key-content"),
                )
            }
        }

        // Footer meta line
        val footerMeta = listOf(
            entry.taxonomy.orderChinese ?: entry.taxonomy.orderScientific,
            entry.taxonomy.familyChinese ?: entry.taxonomy.familyScientific,
            entry.iucnStatus?.let { "IUCN $it" },
            entry.authority,
        ).filterNotNull().joinToString(" · ")

        // The footer reverses the header's preference, putting Chinese before scientific, and adds
        // the IUCN status and the full authority; an empty footer is skipped.
        if (footerMeta.isNotBlank()) {
            Text(
                text = footerMeta,
                color = BirdyColors.secondaryText,
                style = BirdyType.sansMeta
            )
        }

        // Source attribution, licence, and image creator and licence each take one line; an image
        // with neither creator nor licence joins to an empty string, which the blank filter drops
        // along with blank source fields.
        val attribution = listOf(
            entry.source.attribution,
            entry.source.license,
            entry.image?.let { image -> listOfNotNull(image.creator, image.license).joinToString(" · ") },
        ).filterNotNull().filter(String::isNotBlank).joinToString("\n")
        if (attribution.isNotBlank()) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = BirdyColors.cardBackground,
            ) {
                Text(
                    text = attribution,
                    modifier = Modifier.padding(12.dp).testTag("bird-guide-attribution"),
                    color = BirdyColors.secondaryText,
                    style = BirdyType.sansCaption,
                )
            }
        }

        // Bottom space so the last card does not end flush with the scroll edge.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * A tab fixed at 52dp high. Selection raises the accent tint and border and switches the label
 * ink, and the label wraps to at most two centred lines at 10sp.
 */
@Composable
private fun EncyclopediaChapterTab(
    @androidx.annotation.StringRes labelRes: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        shape = shape,
        color = if (selected) BirdyColors.accent.copy(alpha = 0.16f) else BirdyColors.cardBackground,
        border = BorderStroke(
            width = 1.dp,
            color = if (selected) BirdyColors.accent.copy(alpha = 0.50f) else BirdyColors.dividerLight,
        ),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(labelRes),
                color = if (selected) BirdyColors.accentInk else BirdyColors.secondaryText,
                style = BirdyType.sansCaption.copy(fontSize = 10.sp),
                maxLines = 2,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Fixed 100dp column so the three facts line up; the value stays on one line and ends in an
 * ellipsis when too long.
 */
@Composable
private fun EncyclopediaFact(label: String, value: String) {
    Column(
        modifier = Modifier.width(100.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = BirdyColors.metadataText,
            style = BirdyType.eyebrow
        )
        Text(
            text = value,
            color = BirdyColors.primaryText,
            style = BirdyType.bodyFont,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Skeleton in the article's shape: two title bars at 55% and 82% width and 18dp and 42dp high,
 * four body bars, then a centred spinner.
 */
@Composable
private fun BirdGuideLoading() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 24.dp)
            .testTag("bird-guide-loading"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Title placeholders
        repeat(2) { index ->
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (index == 0) 0.55f else 0.82f)
                    .height(if (index == 0) 18.dp else 42.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(BirdyColors.primaryText.copy(alpha = 0.08f))
            )
        }
        Spacer(Modifier.height(8.dp))
        // Body text placeholders
        repeat(4) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(BirdyColors.accent.copy(alpha = 0.10f))
            )
        }
        CircularProgressIndicator(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = BirdyColors.accent,
        )
    }
}

/**
 * The button invokes onRetry; from the screen, this bumps the retry counter.
 */
@Composable
private fun BirdGuideFailure(onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .testTag("bird-guide-failure"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.encyclopedia_unavailable),
            color = BirdyColors.primaryText,
            style = BirdyType.titleFont,
            textAlign = TextAlign.Center
        )
        Text(
            text = stringResource(R.string.encyclopedia_unavailable_message),
            color = BirdyColors.metadataText,
            style = BirdyType.sansBody,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp)
        )
        Button(
            onClick = onRetry,
            modifier = Modifier.testTag("bird-guide-retry")
        ) {
            Text(stringResource(R.string.encyclopedia_retry))
        }
    }
}

/**
 * Maps a section key to its heading resource, and any unlisted key falls to encyclopedia_other.
 */
@androidx.annotation.StringRes
private fun String.sectionLabel(): Int = when (this) {
    "overview" -> R.string.encyclopedia_overview
    "appearance" -> R.string.encyclopedia_appearance
    "identification" -> R.string.encyclopedia_identification
    "vocalization" -> R.string.encyclopedia_vocalization
    "habits" -> R.string.encyclopedia_habits
    "distribution" -> R.string.encyclopedia_distribution
    "breeding" -> R.string.encyclopedia_breeding
    "conservation" -> R.string.encyclopedia_conservation
    else -> R.string.encyclopedia_other
}

// Article built from a guide entry; not referenced by the screen.
@Composable
private fun BirdGuideArticle(
    entry: BirdGuideEntry,
    guide: BirdGuide,
    isChinese: Boolean
) {
    // Name and summary follow the locale flag, and a null summary shows the no-info string
    // instead.
    val displayName = if (isChinese) entry.chineseName else entry.englishName
    val summary = if (isChinese) entry.summaryZh else entry.summaryEn
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .testTag("bird-guide-article"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The hero appears only once its bitmap has loaded.
        BirdGuideHero(latinName = entry.latinName, guide = guide)
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = displayName,
                color = BirdyColors.primaryText,
                style = BirdyType.titleFont.copy(fontSize = 24.sp),
                modifier = Modifier.testTag("bird-guide-title")
            )
            Text(
                text = entry.latinName,
                color = BirdyColors.secondaryText,
                style = BirdyType.bodyFont.copy(fontStyle = FontStyle.Italic)
            )
        }

        Text(
            text = summary ?: stringResource(R.string.guide_no_info),
            modifier = Modifier.testTag("bird-guide-summary"),
            color = BirdyColors.primaryText,
            lineHeight = 24.sp,
            style = BirdyType.bodyFont.copy(fontSize = 16.sp)
        )
    }
}

/**
 * Loads the bundled image for latinName on the IO dispatcher; until a bitmap arrives, or if
 * loading yields null, nothing is drawn at all, credit line included.
 */
@Composable
private fun BirdGuideHero(latinName: String, guide: BirdGuide) {
    val context = LocalContext.current
    // Keyed on latinName so a new species clears the old bitmap instead of showing it while
    // loading.
    val image = remember(latinName) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(latinName, guide) {
        image.value = withContext(Dispatchers.IO) { loadGuideBitmap(context, guide, latinName) }
    }
    image.value?.let { bitmap ->
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Fit scaling keeps the whole image visible at full width, and a null
            // contentDescription keeps accessibility services from announcing it.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .testTag("bird-guide-hero-image"),
                contentScale = ContentScale.Fit
            )
            Text(
                text = stringResource(R.string.bird_guide_image_credit),
                color = BirdyColors.secondaryText,
                style = BirdyType.sansCaption.copy(fontSize = 10.sp)
            )
        }
    }
}

/**
 * Loads the bundled guide image for [latinName], or null if the asset
 * cannot be opened or decoded.
 */
private suspend fun loadGuideBitmap(
    context: Context,
    guide: BirdGuide,
    latinName: String,
): Bitmap? =
    runCatching {
        // use closes the asset stream even when decoding throws.
        context.assets.open(guide.imageAssetPath(latinName)).use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    }.getOrNull()

/**
 * Returns the bundled guide entry for [latinName], or null when the guide
 * has no record.
 */
private suspend fun lookupGuideEntry(
    guide: BirdGuide,
    latinName: String,
): BirdGuideEntry? =
    guide.lookup(latinName, null)

/**
 * Exact-match lookup into the bundled checklist.
 *
 * Returns null if the Latin name does not match anything in the checklist.
 */
private suspend fun findSpeciesId(latinName: String): Int? =
    BirdyApp.instance.birdChecklist.exactMatch(latinName)?.speciesId
