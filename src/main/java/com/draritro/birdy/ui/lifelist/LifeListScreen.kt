/*
 * Renders a bird life list screen whose data comes from LifeListViewModel: the screen obtains or
 * creates the view model, asks it to load entries, and collects its uiState to pick what to draw.
 * Exactly one of three branches is composed: a placeholder skeleton while loading, a centred
 * message when loading finished with nothing, or a lazy list of a stats card, month sections of
 * entries and a closing footer. StatsCard and LifeRow are internal building blocks that take plain
 * values (counts, one LifeListEntry, a click callback) rather than the view model. Each branch
 * carries its own test tag, so only one of them is present at a time.
 */
package com.draritro.birdy.ui.lifelist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.service.BirdChecklist
import com.draritro.birdy.ui.common.PaperBackground
import com.draritro.birdy.ui.common.PhotoThumbnail
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyDimens
import com.draritro.birdy.ui.theme.BirdyType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The default model comes from viewModel(), which returns the instance already held by the current
 * ViewModelStoreOwner, so the factory, repository and checklist are used only when no model exists
 * yet. Passing checklist or model explicitly replaces these BirdyApp defaults.
 */
@Composable
fun LifeListScreen(
    onNavigateUp: () -> Unit,
    onOpenSpeciesSummary: (String) -> Unit,
    checklist: BirdChecklist = BirdyApp.instance.birdChecklist,
    model: LifeListViewModel = viewModel(
        factory = LifeListViewModel.Factory(
            repository = BirdyApp.instance.birdRepository,
            checklist = checklist
        )
    )
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // emitted while the screen is in the background is picked up on return.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // Read on each recomposition and handed to the month headers and rows.
    val locale = Locale.getDefault()

    // Keyed on Unit, so loading is requested once each time the screen enters composition, not on
    // every recomposition; leaving and returning triggers another load.
    LaunchedEffect(Unit) {
        model.loadEntries()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onNavigateUp) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BirdyColors.background
                )
            )
        }
    ) { paddingValues ->
        PaperBackground()

        // Any contentState other than LOADING and LOADED_EMPTY falls through to the list branch.
        if (uiState.contentState == LifeListContentState.LOADING) {
            LifeListLoadingState(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            )
        } else if (uiState.contentState == LifeListContentState.LOADED_EMPTY) {
            // paddingValues from the Scaffold is applied in every branch so content starts below
            // the top bar.
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues).testTag("lifers-empty-state"), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("✨", fontSize = 48.sp, modifier = Modifier.padding(bottom = 10.dp))
                    Text(stringResource(R.string.life_list_empty_title), color = BirdyColors.secondaryText, style = BirdyType.bodyFont.copy(fontSize = 15.sp))
                    Spacer(Modifier.height(4.dp))
                    // Horizontal padding keeps the centred subtitle from running edge to edge when
                    // it wraps.
                    Text(stringResource(R.string.life_list_empty_subtitle), color = BirdyColors.secondaryText.copy(alpha = 0.7f), style = BirdyType.captionFont, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 32.dp))
                }
            }
        } else {
            // Item order is fixed: stats card first, then each month header followed by its
            // entries, then the footer.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(horizontal = 16.dp)
                    .testTag("lifers-content-ready")
            ) {
            item { StatsCardItem(uiState) }

            // Month sections are emitted in the order the view model supplies them; nothing is
            // sorted here.
            uiState.monthSections.forEach { section ->
                item(key = "month_header_${section.date}") {
                    LifeMonthHeader(section, locale)
                }
                // An entry's key is its latinName, or its displayName when latinName is null. Two
                // entries that resolve to the same key would break the uniqueness LazyColumn
                // requires, even if they sit in different months. The shared contentType lets row
                // compositions be reused between entries.
                items(
                    items = section.entries,
                    key = { it.latinName ?: it.displayName },
                    contentType = { "lifer" }
                ) { entry ->
                    LifeListItem(entry, locale, onOpenSpeciesSummary)
                }
            }

            // Added as the final item, so it only appears after scrolling past the last entry.
            item { WatermarkFooter() }
        }
    }
    }
}

/**
 * A static skeleton that reserves roughly the shape of the loaded screen. Its height works out to
 * 154 + 28 + 3 × (76 + 12) = 446 dp.
 */
@Composable
private fun LifeListLoadingState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .testTag("lifers-loading-state"),
        horizontalAlignment = Alignment.Start
    ) {
        // Stands in for the stats card and is slightly more opaque than the row placeholders below
        // it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(154.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(24.dp),
            color = BirdyColors.cardBackground.copy(alpha = 0.72f)
        ) {}
        Spacer(Modifier.height(28.dp))
        // Three row placeholders, each followed by a 12 dp gap, including the last one.
        repeat(3) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(76.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(18.dp),
                color = BirdyColors.cardBackground.copy(alpha = 0.58f)
            ) {}
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * The three counts are displayed exactly as given. Nothing here checks that the year count is no
 * larger than the total, or the month count no larger than the year count.
 */
@Composable
internal fun StatsCard(totalCount: Int, thisYearCount: Int, thisMonthCount: Int) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        shape = RoundedCornerShape(14.dp),
        color = BirdyColors.cardBackground,
        border = BorderStroke(1.dp, BirdyColors.secondaryText.copy(alpha = 0.15f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp).testTag("lifers-stats-card"),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Kotlin's uppercase() is locale-invariant, so the label is upper-cased the same way
            // whatever the device language.
            Text(
                text = stringResource(R.string.life_list_total_lifers).uppercase(),
                color = BirdyColors.secondaryText,
                style = BirdyType.sansCaption,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(4.dp))
            // Bottom alignment keeps the small unit word level with the foot of the 40 sp number,
            // not centred against it.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = totalCount.toString(),
                    color = BirdyColors.primaryText,
                    style = BirdyType.titleFont.copy(fontSize = 40.sp),
                    modifier = Modifier.testTag("lifers-stats-total")
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = stringResource(R.string.life_list_species_unit),
                    color = BirdyColors.secondaryText,
                    style = BirdyType.captionFont.copy(fontSize = 14.sp)
                )
            }
            Spacer(Modifier.height(4.dp))
            // The format string receives the year count first and the month count second, so its
            // placeholders must follow that order.
            Text(
                text = stringResource(R.string.life_list_year_month_stats, thisYearCount, thisMonthCount),
                color = BirdyColors.secondaryText,
                style = BirdyType.captionFont
            )
        }
    }
}

@Composable
internal fun LifeRow(
    entry: LifeListEntry,
    locale: Locale,
    onClick: () -> Unit
) {
    // firstSeenAt is treated as epoch milliseconds and formatted with a fixed pattern and
    // Locale.US, so digits never change with the device language. The result is cached until
    // firstSeenAt changes. SimpleDateFormat uses the default time zone, so 0 gives "1970-01-01" in
    // UTC but "1969-12-31" in a zone behind UTC.
    val dateStr = remember(entry.firstSeenAt) {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(entry.firstSeenAt))
    }

    // The whole card is the click target; the trailing arrow has no handler of its own.
    Surface(
        modifier = Modifier
            .testTag("lifers-row")
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = BirdyColors.cardBackground
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val assetId = entry.representativeAssetId
            if (assetId != null) {
                // Using half the sticker size as the corner radius turns the square thumbnail into
                // a circle.
                PhotoThumbnail(
                    identifier = assetId,
                    size = BirdyDimens.cardStickerSize,
                    cornerRadius = (BirdyDimens.cardStickerSize / 2)
                )
                // The gap is added only with a thumbnail, so rows without a photo start their text
                // at the card's padding.
                Spacer(Modifier.width(10.dp))
            }
            // Weight 1 gives the text column all width left after the thumbnail and arrow, keeping
            // the arrow pinned to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entry.displayName,
                    color = BirdyColors.primaryText,
                    style = BirdyType.bodyFont.copy(fontSize = 15.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                
                Row(
                    modifier = Modifier.fillMaxWidth().testTag("lifers-date-location"),
                    verticalAlignment = Alignment.Top
                ) {
                    // The date never wraps and is not ellipsized, so it keeps its full width. Only
                    // the location shrinks when space runs out.
                    Text(
                        text = dateStr,
                        color = BirdyColors.secondaryText,
                        style = BirdyType.captionFont.copy(fontSize = 11.sp),
                        maxLines = 1,
                        softWrap = false,
                        modifier = Modifier.alignByBaseline()
                    )
                    // A blank location is treated like a missing one, so neither the separator nor
                    // an empty location text is shown.
                    val location = entry.locationName?.takeIf { it.isNotBlank() }
                    if (location != null) {
                        Text(
                            text = " · ",
                            color = BirdyColors.secondaryText,
                            style = BirdyType.captionFont.copy(fontSize = 11.sp),
                            maxLines = 1,
                            softWrap = false,
                            modifier = Modifier.alignByBaseline()
                        )
                        // Weight 1 lets the location take only the space the date and separator
                        // leave, cutting off with an ellipsis beyond that. Baseline alignment
                        // keeps all three texts on one line of type.
                        Text(
                            text = location,
                            color = BirdyColors.secondaryText,
                            style = BirdyType.captionFont.copy(fontSize = 11.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            modifier = Modifier.weight(1f).alignByBaseline().testTag("lifers-location")
                        )
                    }
                }
            }
            // The arrow is purely visual; its contentDescription is null.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = BirdyColors.secondaryText.copy(alpha = 0.6f),
                modifier = Modifier.padding(start = 4.dp)
            )
        }
    }
}

/** App name, faint, closing the list. */
@Composable
private fun WatermarkFooter() {
    // The 24 dp vertical padding leaves space between the last entry and the end of the scrollable
    // content.
    Text(
        text = stringResource(R.string.app_name),
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = BirdyColors.secondaryText.copy(alpha = 0.4f),
        style = BirdyType.captionFont,
        textAlign = TextAlign.Center,
    )
}
