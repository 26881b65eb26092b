/*
 * Renders one day's page from a DayDetailViewModel, whose page state and delete state are
 * collected as lifecycle-aware state and drive everything shown. Until the page state reports
 * READY a load status view fills the screen; after that a lazy list shows a summary header, quick
 * actions, an empty-day message when there are no records, one card per timeline entry and a
 * bottom spacer. Three remembered flags are shared with the top bar, which raises them to open the
 * day menu, the location sheet and the delete confirmation. Deleting runs in order: the
 * confirmation dialog calls deleteDay, a non-dismissable progress dialog shows while the delete
 * state is DELETING, and a failure dialog offers retry or clearing. Scrolling to a given record
 * depends on TIMELINE_TOP_ITEMS_COUNT matching the number of list items placed before the
 * timeline.
 */
package com.draritro.birdy.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.model.allPhotos
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.isComplete
import com.draritro.birdy.model.textContents
import com.draritro.birdy.ui.common.AwaitingSpeciesBadge
import com.draritro.birdy.ui.common.BirdyMediaImage
import com.draritro.birdy.ui.common.PageLoadState
import com.draritro.birdy.ui.common.PageLoadStatus
import com.draritro.birdy.ui.common.RefreshRetainedPageOnResume
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.util.Locale
import kotlinx.coroutines.launch

// Items placed before the timeline: summary header and quick actions.
private const val TIMELINE_TOP_ITEMS_COUNT = 2

/**
 * Shows the records from one day and its daily summary.
 *
 * @param date Day to show.
 * @param onNavigateUp Callback to return to the previous screen.
 * @param onOpenSpeciesDetail Callback to open a confirmed species.
 * @param onOpenRecordEditor Callback to open the record editor for a record id.
 * @param onOpenImport Callback to open the import flow.
 * @param viewModel Source of the day's records, location and delete state.
 * @param scrollToRecordId Record whose timeline entry is scrolled into view.
 * @param refreshKey Changing it reloads the records.
 * @param onOpenObservationRecords Callback to open the records of a timeline entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DayDetailScreen(
    date: Long,
    onNavigateUp: () -> Unit,
    onOpenSpeciesDetail: (Long) -> Unit,
    onOpenRecordEditor: (Long) -> Unit,
    onOpenImport: () -> Unit,
    viewModel: DayDetailViewModel =
        androidx.lifecycle.viewmodel.compose.viewModel(
            factory =
                DayDetailViewModel.Factory(
                    date,
                    BirdyApp.instance.birdRepository,
                    BirdyApp.instance.locationCache,
                ),
        ),
    scrollToRecordId: Long? = null,
    refreshKey: Int = 0,
    onOpenObservationRecords: ((recordIds: List<Long>) -> Unit)? = null,
) {
    // The holders go to the top bar, which reads them and raises the flags below.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    // The delete state comes from its own flow, so the three delete dialogs at the end of this
    // function follow it independently of the page load state.
    val deleteStateHolder = viewModel.deleteState.collectAsStateWithLifecycle()
    // Delegated reads unwrap the current values once per recomposition; the holders themselves
    // stay available for the top bar.
    val ui by uiState
    val deleteState by deleteStateHolder
    val records = ui.birds
    val timelineEntries = ui.timelineEntries
    val draftCount = ui.draftCount
    val dayLocationName = ui.dayLocationName
    // Runs the suspending-or-not draft creation inside a coroutine tied to this composition, so
    // the editor opens only after the new draft id is returned.
    val mediaScope = androidx.compose.runtime.rememberCoroutineScope()

    // Read on each recomposition and passed to the date label and to every timeline card, so all
    // dates and times use the same locale.
    val locale = Locale.getDefault()
    // Kept here rather than inside the list so the scroll effect below can drive it.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // The flags are kept as MutableState objects, not delegates, because the top bar receives them
    // and sets them; the delegates below only give this function plain reads and writes of the
    // same objects.
    val deleteDialogFlag = remember { mutableStateOf(false) }
    val locationSheetFlag = remember { mutableStateOf(false) }
    // Only the top bar reads or writes this flag, so it gets no local delegate.
    val menuFlag = remember { mutableStateOf(false) }
    var showDeleteDialog by deleteDialogFlag
    var showLocationSheet by locationSheetFlag

    // Reloads the records whenever the screen resumes, on top of the keyed load below.
    RefreshRetainedPageOnResume(
        viewModel::loadBirds,
    )

    // Runs on first composition and again whenever the date or refreshKey changes, cancelling any
    // earlier run of this effect.
    LaunchedEffect(date, refreshKey) { viewModel.loadBirds() }
    // Keyed on the entries as well, so when the target id arrives before the records have loaded,
    // the effect reruns once the entries appear and the scroll still happens.
    LaunchedEffect(scrollToRecordId, timelineEntries) {
        // A null id means no record was asked for, so the effect stops without scrolling.
        val focusedId = scrollToRecordId ?: return@LaunchedEffect
        // Stays -1 when no entry holds the record, which skips the scroll below.
        var recordIndex = -1
        timelineEntries.forEachIndexed { index, entry ->
            if (recordIndex < 0 && entry.records.any { item -> item.bird.id == focusedId }) {
                recordIndex = index
            }
        }
        if (recordIndex >= 0) {
            // Timeline entries start after the header and quick actions, so entry 1 sits at list
            // position 3.
            listState.animateScrollToItem(recordIndex + TIMELINE_TOP_ITEMS_COUNT)
        }
    }
    // The sheet starts from the saved place name, with null turned into an empty string, and hands
    // the edited text straight to saveLocation; closing it only lowers the shared flag.
    if (showLocationSheet) {
        com.draritro.birdy.ui.common.LocationTextSheet(
            initialText = dayLocationName.orEmpty(),
            onDismiss = { showLocationSheet = false },
            onSave = viewModel::saveLocation,
        )
    }
    // The top bar gets the state holders and flags rather than values, so it reads the latest
    // state and can open the menu, sheet and delete dialog itself.
    Scaffold(
        topBar = {
            TopBarContent(
                onNavigateUp = onNavigateUp,
                state = uiState,
                deleteState = deleteStateHolder,
                showDayMenu = menuFlag,
                showLocationSheet = locationSheetFlag,
                showDeleteDayDialog = deleteDialogFlag,
            )
        },
        containerColor = BirdyColors.background,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Any state other than READY replaces the whole list with the status view, which is
            // handed loadBirds as its action.
            if (ui.loadState != PageLoadState.READY) {
                PageLoadStatus(ui.loadState, viewModel::loadBirds, tagPrefix = "day-detail")
            } else {
                // Item order matters: header and quick actions come first and are counted by
                // TIMELINE_TOP_ITEMS_COUNT for the scroll offset.
                LazyColumn(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp)
                            .testTag("day-detail-list"),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item {
                        // The species count is read from the view model directly, while the record
                        // and draft counts come from the collected page state.
                        DaySummaryHeader(
                            title = viewModel.dateLabel(locale),
                            subtitle = dayLocationName,
                            recordCount = records.size,
                            speciesCount = viewModel.speciesCount,
                            needsDetailsCount = draftCount,
                        )
                    }
                    item {
                        // Writing a record first creates a note draft for this day and then opens
                        // the editor on the id returned.
                        DayQuickActions(
                            onRecord = {
                                mediaScope.launch { onOpenRecordEditor(viewModel.createNoteDraft()) }
                            },
                            onImport = onOpenImport,
                        )
                    }
                    // Shown only when the day has no records; it is inserted after the quick
                    // actions, ahead of any timeline entries.
                    if (records.isEmpty()) {
                        item { EmptyRecordsMessage(viewModel) }
                    }

                    // Each key joins the entry's record ids with "-", so records 12 and 15 give
                    // "12-15"; a key changes whenever an entry gains or loses a record.
                    items(
                        count = timelineEntries.size,
                        key = { index ->
                            timelineEntries[index].records.joinToString("-") { it.bird.id.toString() }
                        },
                    ) { index ->
                        val entry = timelineEntries[index]
                        // The last entry is flagged so its card draws no connector line below its
                        // marker.
                        TimelineRecord(
                            entry = entry,
                            locale = locale,
                            isLast = index == timelineEntries.lastIndex,
                            onClick = {
                                val openRecords = onOpenObservationRecords
                                if (openRecords != null) {
                                    // With the records callback set, a tap passes the ids of every
                                    // record grouped in the entry, in entry order.
                                    openRecords(entry.records.map { it.bird.id })
                                } else {
                                    // first() throws on an empty list, so every timeline entry
                                    // must hold at least one record. An entry whose first record
                                    // has no speciesId makes the tap do nothing; the species page
                                    // opens by that record's id.
                                    val first = entry.records.first().bird
                                    if (first.speciesId != null) onOpenSpeciesDetail(first.id)
                                }
                            },
                        )
                    }
                    // Empty trailing item that keeps at least 24dp below the last card, so the
                    // final entry is not flush with the end of the list.
                    item {
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                        }
                    }
                }
            }
        }
    }
    // Confirming closes the dialog before deleting; onNavigateUp is handed to deleteDay to be
    // called by it, so this screen does not leave on its own.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        viewModel.deleteDay(onNavigateUp)
                    },
                ) {
                    deleteConfirmationButtonText()
                }
            },
            modifier = Modifier.testTag("day-detail-delete-confirmation"),
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { cancelButtonText() }
            },
            title = { deleteConfirmationTitle() },
            text = { deleteConfirmationText() },
        )
    }
    // The empty dismiss handler means back presses and outside taps cannot close the progress
    // dialog while the delete is running.
    if (deleteState == DayDeleteState.DELETING) {
        Dialog(onDismissRequest = {}) { deletingProgress() }
    }
    // Retry calls deleteDay again with the same navigation callback; dismissing or cancelling
    // calls clearDeleteFailure instead, which is what hides this dialog.
    if (deleteState == DayDeleteState.FAILED) {
        AlertDialog(
            onDismissRequest = viewModel::clearDeleteFailure,
            confirmButton = {
                TextButton(onClick = { viewModel.deleteDay(onNavigateUp) }) { retryButtonText() }
            },
            modifier = Modifier.testTag("day-detail-delete-error"),
            dismissButton = {
                TextButton(onClick = viewModel::clearDeleteFailure) { dismissErrorButtonText() }
            },
            title = { deleteErrorTitle() },
            text = { deleteErrorText() },
        )
    }
}

/**
 * Centred column with the date title, an optional location line and a row of count pills.
 */
@Composable
private fun DaySummaryHeader(
    title: String,
    subtitle: String?,
    recordCount: Int,
    speciesCount: Int,
    needsDetailsCount: Int,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 2.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = BirdyType.titleFont.copy(fontSize = 24.sp),
            color = BirdyColors.primaryText,
        )
        // A null or blank place name hides the whole location row, icon included.
        if (!subtitle.isNullOrBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(
                    imageVector = Icons.Filled.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = BirdyColors.secondaryText,
                )
                Spacer(Modifier.size(4.dp))
                Text(
                    text = subtitle,
                    style = BirdyType.captionFont.copy(fontSize = 13.sp),
                    color = BirdyColors.secondaryText,
                )
            }
        }
        // The record and species pills always show, even at zero; the needs-details pill appears
        // only for a count above zero and uses the draft colours.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each count is passed as the format argument of its string resource.
            DayStatPill(text = androidx.compose.ui.res.stringResource(com.draritro.birdy.R.string.record_count, recordCount))
            DayStatPill(text = androidx.compose.ui.res.stringResource(com.draritro.birdy.R.string.bird_species_count, speciesCount))
            if (needsDetailsCount > 0) {
                DayStatPill(
                    text = androidx.compose.ui.res.stringResource(com.draritro.birdy.R.string.needs_details_count, needsDetailsCount),
                    isDraft = true,
                )
            }
        }
    }
}

/**
 * Rounded count pill; isDraft swaps both the background and the text colour to the gold pair, so
 * drafts stand out from the plain counts.
 */
@Composable
private fun DayStatPill(
    text: String,
    isDraft: Boolean = false,
) {
    Surface(
        shape = CircleShape,
        color = if (isDraft) BirdyColors.liferGoldPale else BirdyColors.cardBackground,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            style = BirdyType.sansCaption.copy(fontSize = 10.sp),
            color = if (isDraft) BirdyColors.liferGold else BirdyColors.secondaryText,
        )
    }
}

/**
 * Wraps one card with a timeline marker drawn behind it; the 20dp start padding leaves room for
 * the marker and line drawn 4dp from the left edge.
 */
@Composable
private fun TimelineRecord(
    entry: DayTimelineEntry,
    locale: Locale,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("observation-record-card")
                .drawBehind {
                    // The marker centre sits 4dp from the left and 18dp from the top of the item,
                    // whatever the card's height.
                    val markerX = 4.dp.toPx()
                    val markerY = 18.dp.toPx()
                    // The connector starts 8dp below the marker centre, clear of its 5dp outer
                    // disc, and runs to the bottom of this item's box.
                    if (!isLast) {
                        drawLine(
                            color = BirdyColors.accent.copy(alpha = 0.22f),
                            start = Offset(markerX, markerY + 8.dp.toPx()),
                            end = Offset(markerX, size.height),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                    // A white disc of radius 5dp under the accent dot of radius 3.5dp leaves a
                    // 1.5dp white ring around the marker.
                    drawCircle(
                        color = Color.White,
                        radius = 5.dp.toPx(),
                        center = Offset(markerX, markerY),
                    )
                    drawCircle(
                        color = BirdyColors.accent,
                        radius = 3.5.dp.toPx(),
                        center = Offset(markerX, markerY),
                    )
                }
                .padding(start = 20.dp, bottom = 4.dp),
    ) {
        ObservationRecordCard(entry = entry, locale = locale, onClick = onClick)
    }
}

/**
 * The entry's representative record supplies the title, Latin name, note text and test tag, while
 * the photos are gathered from every record in the entry.
 */
@Composable
private fun ObservationRecordCard(
    entry: DayTimelineEntry,
    locale: Locale,
    onClick: () -> Unit,
) {
    val bird = entry.representative
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag("observation-record-card-${bird.bird.id}"),
        shape = RoundedCornerShape(14.dp),
        color = BirdyColors.cardBackground,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The time label is built by the entry from the given locale.
            Text(
                text = entry.timeLabel(locale),
                style = BirdyType.sansMeta.copy(fontSize = 12.sp),
                color = BirdyColors.accent,
            )
            // A complete record shows its name and Latin name; any other record shows the
            // awaiting-species badge instead.
            if (bird.bird.isComplete) {
                Text(
                    text = bird.displayName(locale),
                    style = BirdyType.titleFont.copy(fontSize = 20.sp),
                    color = BirdyColors.primaryText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The Latin name line is skipped when the name is null or blank.
                bird.bird.latinName?.takeIf { it.isNotBlank() }?.let { latinName ->
                    Text(
                        text = latinName,
                        style =
                            BirdyType.captionFont.copy(
                                fontSize = 13.sp,
                                fontStyle = FontStyle.Italic,
                            ),
                        color = BirdyColors.secondaryText,
                    )
                }
            } else {
                AwaitingSpeciesBadge(
                    Modifier.testTag("record-draft-badge"),
                )
            }
            // Photos are flattened in record order, then in each record's own photo order.
            val groupedPhotos = entry.records.flatMap { it.allPhotos }
            val photo = groupedPhotos.firstOrNull()
            val identifier = photo?.assetIdentifier
            // Only the first photo's identifier decides whether the media block appears; if it has
            // none, later photos are not shown either.
            if (identifier != null) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(210.dp)
                            .testTag("record-card-media"),
                ) {
                    // Up to two further photos peek out, tilted, behind the main one.
                    val supportingPhotos = groupedPhotos.drop(1).take(2).asReversed()
                    // The list is reversed so the third photo is drawn first and lies underneath:
                    // with photos [A, B, C, D], C is drawn at index 0 shifted (-7, -6) and tilted
                    // -3.2 degrees, then B at index 1 shifted (7, -4) and tilted 2.4 degrees, and
                    // A goes on top of both.
                    supportingPhotos.forEachIndexed { index, supporting ->
                        BirdyMediaImage(
                            identifier = supporting.assetIdentifier,
                            modifier =
                                Modifier
                                    .fillMaxSize()
                                    .offset(
                                        x = if (index == 0) (-7).dp else 7.dp,
                                        y = if (index == 0) (-6).dp else (-4).dp,
                                    )
                                    .graphicsLayer(rotationZ = if (index == 0) -3.2f else 2.4f)
                                    .border(
                                        width = 3.dp,
                                        color = Color.White,
                                        shape = RoundedCornerShape(12.dp),
                                    ),
                            cornerRadius = 12.dp,
                        )
                    }
                    // Drawn after the supporting photos so it covers them; the white border
                    // appears only when there is more than one photo, matching the borders of the
                    // photos behind it.
                    BirdyMediaImage(
                        identifier = identifier,
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .then(
                                    if (groupedPhotos.size > 1) {
                                        Modifier.border(
                                            width = 3.dp,
                                            color = Color.White,
                                            shape = RoundedCornerShape(12.dp),
                                        )
                                    } else {
                                        Modifier
                                    },
                                ),
                        cornerRadius = 12.dp,
                    )
                    // The badge counts every photo in the entry, including the main one, so four
                    // gathered photos show "4" even though at most three are drawn.
                    if (groupedPhotos.size > 1) {
                        Row(
                            modifier =
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(10.dp)
                                    .background(
                                        color = BirdyColors.accent,
                                        shape = CircleShape,
                                    )
                                    .padding(horizontal = 8.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Two overlapping outlined frames as a stacked-photos icon.
                            Canvas(modifier = Modifier.size(13.dp)) {
                                // Each frame takes 75% of the canvas; one sits at the bottom-left
                                // and the other at the top-right, so they overlap in the middle.
                                val pw = size.width * 0.75f
                                val ph = size.height * 0.75f
                                val radius = 2.dp.toPx()
                                drawRoundRect(
                                    color = Color.White,
                                    topLeft = Offset(0f, size.height * 0.25f),
                                    size = Size(pw, ph),
                                    cornerRadius = CornerRadius(radius),
                                    style = Stroke(width = 1.dp.toPx()),
                                )
                                drawRoundRect(
                                    color = Color.White,
                                    topLeft = Offset(size.width * 0.25f, 0f),
                                    size = Size(pw, ph),
                                    cornerRadius = CornerRadius(radius),
                                    style = Stroke(width = 1.dp.toPx()),
                                )
                            }
                            Text(
                                text = groupedPhotos.size.toString(),
                                style = BirdyType.sansMeta,
                                color = Color.White,
                            )
                        }
                    }
                }
            }
            // Only the first text of the representative record is shown, cut to three lines.
            bird.textContents.firstOrNull()?.let {
                Text(
                    text = it,
                    style = BirdyType.captionFont.copy(fontSize = 14.sp),
                    color = BirdyColors.primaryText,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Adds a record to this day: a written note record, or photos through the import flow. */
@Composable
private fun DayQuickActions(
    onRecord: () -> Unit,
    onImport: () -> Unit,
) {
    // Two buttons of equal width share the row through weight(1f).
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each triple holds the label resource, the test tag and the click handler of one button,
        // so both buttons share the same styling code.
        listOf(
            Triple(R.string.day_write_record, "day-write-record", onRecord),
            Triple(R.string.add_photos, "day-add-photos", onImport),
        ).forEach { (label, tag, onClick) ->
            Surface(
                modifier =
                    Modifier
                        .weight(1f)
                        .clickable(onClick = onClick)
                        .testTag(tag),
                shape = RoundedCornerShape(14.dp),
                color = BirdyColors.cardBackground,
            ) {
                Text(
                    text = stringResource(label),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    style = BirdyType.sansMeta,
                    color = BirdyColors.accent,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Today gets its own wording, since records can still be added to it. */
@Composable
private fun EmptyRecordsMessage(viewModel: DayDetailViewModel) {
    // Centred message with a hint line, placed in the list only when the day has no records.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp)
                .testTag("day-detail-empty"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The view model decides whether the day is today, which picks between the two headings;
        // the hint below is the same for both.
        Text(
            text = stringResource(if (viewModel.isToday()) R.string.day_empty_today else R.string.day_empty),
            style = BirdyType.bodyFont,
            color = BirdyColors.primaryText,
        )
        Text(
            text = stringResource(R.string.day_empty_hint),
            style = BirdyType.captionFont,
            color = BirdyColors.secondaryText,
            textAlign = TextAlign.Center,
        )
    }
}

/** A day without a location offers to add one, a day with one to update it. */
@Composable
internal fun addLocationText(hasLocation: Boolean) =
    Text(stringResource(if (hasLocation) R.string.day_detail_update_location else R.string.add_location))

/**
 * Content of the progress dialog shown while the delete state is DELETING; it has no buttons.
 */
@Composable
private fun deletingProgress() {
    Surface(shape = RoundedCornerShape(16.dp), color = BirdyColors.paper) {
        Row(
            modifier = Modifier.padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = BirdyColors.accent)
            Text(stringResource(R.string.deleting_day))
        }
    }
}

// Texts of the delete confirmation and delete failure dialogs.
@Composable
private fun deleteConfirmationTitle() = Text(stringResource(R.string.delete_day_title))

@Composable
private fun deleteConfirmationText() = Text(stringResource(R.string.delete_day_message))

@Composable
private fun deleteConfirmationButtonText() = Text(stringResource(R.string.delete_day))

@Composable
private fun cancelButtonText() = Text(stringResource(R.string.cancel))

@Composable
private fun deleteErrorTitle() = Text(stringResource(R.string.delete_day_failed_title))

@Composable
private fun deleteErrorText() = Text(stringResource(R.string.delete_day_failed_message))

@Composable
private fun retryButtonText() = Text(stringResource(R.string.retry))

/**
 * The failure dialog reuses the plain cancel text for its dismiss button.
 */
@Composable
private fun dismissErrorButtonText() = Text(stringResource(R.string.cancel))
