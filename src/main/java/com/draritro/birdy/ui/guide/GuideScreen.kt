/*
 * Draws the guide wall as one lazy list: a search field, then either search results or the hero, a
 * filter toggle with its rows, an empty-state message and the category sections. The view model's
 * flows are collected as Compose state. Search results come from the unfiltered sections, while
 * the grid below the hero uses the visible ones. Both go through wallRows, which cuts a species
 * list into rows whose width is the density's column count. Density, sort and visibility changes
 * go to the view model first and are then saved. GuideWallHeader, GuideWallRow and ControlButton
 * are the small internal pieces for headers, tile rows and filter toggles.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.common.BirdyMediaImage
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

/**
 * The bird wall: hero, search, filters and the species grid by category. While a query is
 * typed the grid lists [GuideViewModel.displayedGroups], whose search also matches pinyin.
 */
@Composable
fun GuideScreen(
    onOpenSpecies: (String) -> Unit,
    onOpenLifeList: () -> Unit,
    viewModel: GuideViewModel,
    onOpenBirdGuide: (String) -> Unit,
) {
    // The context is captured here because the save lambda below runs outside composition, where
    // LocalContext can't be read.
    val context = LocalContext.current
    // Kept as the State holder rather than delegated, so wallRows and the rows it builds read the
    // current filter value themselves.
    val filters = viewModel.filterState.collectAsState()
    val sections by viewModel.visibleSections.collectAsState()
    val allSections by viewModel.sections.collectAsState()
    val searchGroups by viewModel.displayedGroups.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val heroState by viewModel.heroState.collectAsState()
    val contentState by viewModel.contentState.collectAsState()
    val showFilters = remember { mutableStateOf(false) }
    // Keyed on whether the query is blank, so the flag is rebuilt to match the query each time it
    // turns blank or non-blank. It is handed on as a MutableState, so anything written to it lasts
    // only until that next switch.
    val isSearching = remember(query.isNotBlank()) { mutableStateOf(query.isNotBlank()) }
    // Search results are the wall's recorded items whose records the searched groups hold.
    val searchItems = remember(searchGroups, allSections) {
        // Only items that carry a species group can be search hits. The non-null assertion below
        // relies on this filter.
        val recorded = allSections.flatMap { it.items }.filter { it.speciesGroup != null }
        // Each searched group maps to the first recorded item whose group shares any bird id with
        // it. For example, a group holding birds {3, 7} matches an item whose group holds bird 7.
        // Groups with no match are dropped, and an item matching several groups appears once for
        // each.
        searchGroups.mapNotNull { group ->
            val ids = group.birds.map { it.bird.id }.toSet()
            recorded.firstOrNull { item -> item.speciesGroup!!.birds.any { it.bird.id in ids } }
        }
    }
    // Both destinations receive the Latin name, falling back to the item id when there is none.
    // The species summary screen takes that value as its latinName.
    val openHeroDestination: (GuideSpeciesItem) -> Unit = { item ->
        when (item.heroDestination()) {
            GuideHeroDestination.SPECIES_SUMMARY -> onOpenSpecies(item.latinName ?: item.id)
            GuideHeroDestination.BIRD_GUIDE -> onOpenBirdGuide(item.latinName ?: item.id)
        }
    }
    // Density, sort and visibility are saved where they change, so a new view model starts from
    // them; the category filter is not saved.
    val save: () -> Unit = { saveGuideFilters(context, viewModel.filterState.value) }
    // Leaving the wall (a species opened, another tab) drops the selection, so the hero shows the
    // stats card, the way to the life list, on return.
    DisposableEffect(viewModel) { onDispose { viewModel.resetSelection() } }

    // Items are emitted in a fixed order: search field, then either search results or the hero,
    // filter controls, empty message and sections.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .testTag("guide-wall"),
    ) {
        // The search field is always the first item, so typing never moves it.
        item {
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::setSearchText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .testTag("guide-search-field"),
                placeholder = { Text(stringResource(R.string.guide_search_hint)) },
                trailingIcon = if (query.isEmpty()) null else {
                    { GuideSearchClearButton(viewModel::setSearchText) }
                },
                singleLine = true,
            )
        }
        // While searching, only the field and the results are composed. The return leaves the list
        // builder before the hero, filters and sections are added.
        if (isSearching.value) {
            if (searchItems.isEmpty()) {
                // With no hits, wallRows below gets an empty list and adds no rows, so this
                // message is the only result shown.
                item { GuideMessage(R.string.guide_no_results, R.string.guide_try_another_species) }
            }
            wallRows(searchItems, heroState, viewModel, openHeroDestination, filters, isSearching)
            return@LazyColumn
        }
        item { GuideHero(heroState, onOpenLifeList, openHeroDestination) }
        item {
            Row(Modifier.padding(vertical = 8.dp)) {
                // Whether the filter rows are open is local remembered state. It is not saved and
                // starts closed each time the screen enters composition.
                ControlButton(
                    label = stringResource(R.string.guide_filters),
                    selected = showFilters.value,
                    onClick = { showFilters.value = !showFilters.value },
                    modifier = Modifier.testTag("guide-filters-button"),
                )
            }
        }
        // All filter rows share one list item, so opening or closing them adds or removes a single
        // entry.
        if (showFilters.value) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Every category is offered, and a chip is selected when the current filter
                    // state contains that category.
                    items(GuideTaxonomyCategory.entries) { category ->
                        ControlButton(
                            label = stringResource(category.titleRes),
                            selected = category in filters.value.categories,
                            onClick = { viewModel.toggleCategory(category) },
                            modifier = Modifier.testTag("guide-category-${category.name.lowercase()}"),
                        )
                    }
                }
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // save() runs after the setter and reads filterState.value at that moment.
                    WallDensityControls(filters.value) { viewModel.setDensity(it); save() }
                }
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    WallSortModeControls(filters.value) { viewModel.setWallSortMode(it); save() }
                }
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SpeciesVisibilityControls(filters.value) { viewModel.setSpeciesVisibility(it); save() }
                }
            }
        }
        // The empty message is added before the section loop, which still runs over whatever
        // sections are visible.
        if (contentState == GuideContentState.LOADED_EMPTY) {
            item { GuideMessage(R.string.guide_empty_title, R.string.guide_empty_subtitle) }
        }
        // Section headers are keyed by category, while the tile rows under them are keyed by
        // position.
        sections.forEach { section ->
            item(key = "section-${section.category}") { GuideWallSectionHeader(section, filters) }
            wallRows(section.items, heroState, viewModel, openHeroDestination, filters, isSearching)
        }
    }
}

/**
 * Adds one list item per grid row. For example, 7 species at 3 columns give rows of 3, 3 and 1.
 * Each row gets its index and the whole row list. The column count must be positive, or chunked
 * throws.
 */
private fun LazyListScope.wallRows(
    species: List<GuideSpeciesItem>,
    heroState: GuideHeroState,
    viewModel: GuideViewModel,
    openHeroDestination: (GuideSpeciesItem) -> Unit,
    filters: State<GuideFilterState>,
    isSearching: MutableState<Boolean>,
) {
    val rows = species.chunked(filters.value.density.columns)
    items(rows.size) { index ->
        GuideSpeciesRow(index, rows, heroState, viewModel, openHeroDestination, filters, isSearching)
    }
}

/**
 * A centred title and subtitle used for both the no-results and the empty-wall cases.
 */
@Composable
private fun GuideMessage(titleRes: Int, subtitleRes: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(titleRes), color = BirdyColors.primaryText, style = BirdyType.bodyFont)
        Text(
            text = stringResource(subtitleRes),
            color = BirdyColors.secondaryText,
            style = BirdyType.captionFont,
            textAlign = TextAlign.Center,
        )
    }
}

/** Stats open the life list; a selected species opens its summary or guide page. */
@Composable
private fun GuideHero(
    heroState: GuideHeroState,
    onOpenLifeList: () -> Unit,
    openHeroDestination: (GuideSpeciesItem) -> Unit,
) {
    // The whole card is one click target, and the action follows the hero state: stats open the
    // life list, and a species opens its destination.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("guide-hero")
            .clickable {
                when (heroState) {
                    is GuideHeroState.Stats -> onOpenLifeList()
                    is GuideHeroState.Species -> openHeroDestination(heroState.item)
                }
            },
        shape = RoundedCornerShape(16.dp),
        color = BirdyColors.cardBackground,
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            when (heroState) {
                is GuideHeroState.Stats -> Column {
                    val stats = heroState.stats
                    Text(
                        text = stringResource(R.string.guide_collected_count, stats.collectedSpeciesCount),
                        color = BirdyColors.primaryText,
                        style = BirdyType.titleFont,
                    )
                    Text(
                        text = stringResource(R.string.guide_added_this_month, stats.addedThisMonthCount),
                        color = BirdyColors.secondaryText,
                        style = BirdyType.sansMeta,
                    )
                    if (stats.recentLifers.isNotEmpty()) {
                        Text(
                            text = stats.recentLifers.joinToString("  ") { "#${it.rank} ${it.displayName}" },
                            color = BirdyColors.secondaryText,
                            style = BirdyType.sansCaption,
                        )
                    }
                }
                is GuideHeroState.Species -> {
                    val item = heroState.item
                    // The image and its spacer appear only when the species has a representative
                    // asset, so text-only heroes start at the left edge.
                    item.representativeAssetId?.let {
                        BirdyMediaImage(it, Modifier.size(72.dp), cornerRadius = 12.dp, maxPixelSize = 300)
                        Spacer(Modifier.width(12.dp))
                    }
                    Column {
                        Text(item.displayName, color = BirdyColors.primaryText, style = BirdyType.titleFont)
                        item.latinName?.let {
                            Text(
                                text = it,
                                color = BirdyColors.secondaryText,
                                style = BirdyType.bodyFont.copy(fontStyle = FontStyle.Italic),
                            )
                        }
                        // Observation and photo counts are shown only for recorded species.
                        if (item.status == GuideSpeciesStatus.RECORDED) {
                            Text(
                                text = stringResource(
                                    R.string.guide_observation_photo_count,
                                    item.observationCount,
                                    item.photoCount,
                                ),
                                color = BirdyColors.secondaryText,
                                style = BirdyType.sansMeta,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A category title with its recorded/total count. */
@Composable
internal fun GuideWallHeader(section: GuideCategorySection, density: GuideWallDensity) {
    // Dense walls use a smaller top gap, 8dp instead of 16dp, between sections.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (density == GuideWallDensity.DENSE) 8.dp else 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(section.category.titleRes),
            modifier = Modifier.weight(1f),
            color = BirdyColors.primaryText,
            style = BirdyType.headline,
        )
        Text(
            text = stringResource(R.string.guide_section_progress, section.recordedCount, section.totalCount),
            color = BirdyColors.secondaryText,
            style = BirdyType.sansMeta,
        )
    }
}

/**
 * One grid row of [GuideWallDensity.columns] tiles; short rows keep the tile width. Locked
 * species are dimmed and the selected one is outlined.
 */
@Composable
internal fun GuideWallRow(
    species: List<GuideSpeciesItem>,
    density: GuideWallDensity,
    selectedSpeciesId: String?,
    onSpeciesClick: (GuideSpeciesItem) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        species.forEach { item ->
            val shape = RoundedCornerShape(8.dp)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .alpha(if (item.status == GuideSpeciesStatus.LOCKED) 0.45f else 1f)
                    .clickable { onSpeciesClick(item) }
                    .testTag("guide-species-${item.id}"),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(shape)
                        .background(BirdyColors.cardBackground)
                        .then(if (item.id == selectedSpeciesId) Modifier.border(2.dp, BirdyColors.accent, shape) else Modifier),
                ) {
                    item.representativeAssetId?.let {
                        BirdyMediaImage(it, Modifier.fillMaxSize(), cornerRadius = 8.dp, maxPixelSize = 320)
                    }
                }
                // Names are hidden in dense mode, leaving only the square image.
                if (density != GuideWallDensity.DENSE) {
                    Text(
                        text = item.displayName,
                        color = BirdyColors.primaryText,
                        style = BirdyType.sansCaption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Pads a short row with weighted spacers so each tile keeps one column's width. For
        // example, 1 species at 4 columns gets 3 spacers. If the species outnumber the columns,
        // the count is negative and repeat adds none.
        repeat(density.columns - species.size) { Spacer(Modifier.weight(1f)) }
    }
}

/** A small toggle button of the filter rows. */
@Composable
internal fun ControlButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection is shown through a tinted fill, an accent border and accent text. The button keeps
    // no state of its own.
    Surface(
        onClick = onClick,
        modifier = modifier.height(36.dp),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) BirdyColors.accent.copy(alpha = 0.16f) else BirdyColors.cardBackground,
        border = BorderStroke(1.dp, if (selected) BirdyColors.accent.copy(alpha = 0.5f) else BirdyColors.dividerLight),
    ) {
        Box(modifier = Modifier.padding(horizontal = 10.dp), contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = if (selected) BirdyColors.accentInk else BirdyColors.secondaryText,
                style = BirdyType.sansCaption,
                maxLines = 1,
            )
        }
    }
}
