/*
 * Renders the home diary screen as a scrolling list of month headers and day cards fed by
 * HomeViewModel, with floating action controls pinned over its bottom edge. HomeScreen collects
 * the view model's flows and an app-wide pending-import selection, then derives readiness, guide
 * visibility and the bottom padding, and starts the first load and later pages. Day cards are
 * built from hand-drawn highlight labels, ruled-paper lines and an overlapping thumbnail stack.
 * FloatingControls stacks optional guides, a resume-import card and the two action buttons. The
 * bottom height chosen in HomeScreen and the panel height in FloatingControls follow the same
 * rules and must stay in step.
 */
package com.draritro.birdy.ui.home

import androidx.activity.compose.ReportDrawnWhen
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.service.benchmark.entryDrawTrace
import com.draritro.birdy.service.benchmark.PerformanceTrace
import com.draritro.birdy.service.photo.PendingImportSelection
import com.draritro.birdy.ui.common.OverlappingPhotoThumbnails
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Collects four state flows, derives layout flags from them, and places the list and the floating
 * controls in one Box; the controls are composed after the list, so they are drawn on top of it.
 * The default view model is built by a factory over the app-wide repository, so callers normally
 * pass only navigation callbacks.
 */
@Composable
fun HomeScreen(
    onOpenDayDetail: (Long) -> Unit,
    onOpenIdentify: () -> Unit,
    onOpenImport: () -> Unit,
    viewModel: HomeViewModel = viewModel(factory = HomeViewModel.Factory(BirdyApp.instance.birdRepository)),
    onContinueImport: () -> Unit = {},
) {
    val listState = rememberLazyListState()
    val monthSections by viewModel.monthSections.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val contentState by viewModel.contentState.collectAsStateWithLifecycle()
    // The pending selection is read from an app-wide store, not from the view model, so its value
    // is shared beyond this screen's view model.
    val pendingSelection by BirdyApp.instance
        .pendingImportSelectionStore
        .selection
        .collectAsStateWithLifecycle()
    val locale = Locale.getDefault()
    // Counts real days only; entries flagged isVirtualToday are skipped, so a list holding just
    // the virtual today card gives 0. Example: months with 3 days and with 1 day plus a virtual
    // today give 4.
    val existingDayCount = monthSections.sumOf { month ->
        month.days.count { !it.isVirtualToday }
    }

    // Ready means loading finished with either result; any other content state shows the blank
    // loading box unless sections are already present.
    val isContentReady = contentState == HomeContentState.LOADED_EMPTY ||
        contentState == HomeContentState.LOADED_CONTENT
    val fontScale = LocalDensity.current.fontScale
    // Font scales above 1.15 switch to taller layouts; FloatingControls and ActionButtons repeat
    // the same threshold, and all three must agree or the reserved space will not match the drawn
    // controls.
    val hasLargeFont = fontScale > 1.15f

    // Reports the activity as fully drawn once content is ready. The trace mark below is keyed on
    // the flag, so it runs again each time readiness turns back to true.
    ReportDrawnWhen { isContentReady }
    LaunchedEffect(isContentReady) {
        if (isContentReady) {
            PerformanceTrace.mark("diary.contentComposed")
        }
    }
    // Keyed on Unit, so loadBirds runs once each time HomeScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadBirds() }
    // Guides appear only for a nearly empty journal (0, 1 or 2 real days) and never together with
    // the pending-import card, so at most one of the first two branches below can apply.
    val showGuides = isContentReady && existingDayCount <= 2 && pendingSelection == null
    // Bottom space reserved so the list can scroll clear of the floating controls.
    val controlHeight = when {
        // Example: normal font with a pending import reserves 142dp, so the last card can scroll
        // up above both the import card and the buttons.
        showGuides -> if (hasLargeFont) 270.dp else 190.dp
        pendingSelection != null -> if (hasLargeFont) 224.dp else 142.dp
        else -> if (hasLargeFont) 146.dp else 88.dp
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(BirdyColors.background)
            .testTag("home-root")
            .then(entryDrawTrace("home.contentDraw", isContentReady))
    ) {
        // The blank tagged box is used only while nothing has loaded; once sections exist, the
        // list stays on screen even if the content state leaves its ready values.
        if (!isContentReady && monthSections.isEmpty()) {
            Box(Modifier.fillMaxSize().testTag("home-loading-state"))
        } else {
            // The test tag is home-empty-ready only for LOADED_EMPTY; every other state that
            // reaches this branch, including a not-ready state with sections present, is tagged
            // home-content-ready.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .testTag(if (contentState == HomeContentState.LOADED_EMPTY) "home-empty-ready" else "home-content-ready"),
                contentPadding = PaddingValues(bottom = controlHeight),
            ) {
                // Item keys must be unique across the whole list. LazyColumn throws on a duplicate
                // key, so the same day date must not appear in two months.
                // The greeting header is one lazy-list item, fed by the shared view model.
                item(key = "greeting", contentType = "greeting") {
                    GreetingHeader(viewModel, locale)
                }
                // Each month emits one header item followed by one item per day; month and day
                // keys use different prefixes, so a month and a day with the same date value
                // cannot collide.
                monthSections.forEach { month ->
                    item(key = "month_${month.date}", contentType = "month") {
                        MonthHeader(title = month.monthLabel(locale))
                    }
                    items(
                        items = month.days,
                        key = { day -> "day_${day.date}" },
                        contentType = { day -> if (day.isVirtualToday) "today" else "day" },
                    ) { day ->
                        // Reaching the last day of the last month loads the next page
                        if (month == monthSections.last() && day == month.days.last()) {
                            // The call to monthSections.last() cannot throw here because the loop
                            // only runs over a non-empty list. Keyed on the date, the request
                            // fires once when this last card is composed; after a page appends a
                            // later day, the new last card fires again, and scrolling the same
                            // card out and back in repeats the call.
                            LaunchedEffect(day.date) { viewModel.loadNextPage() }
                        }
                        DateCard(day, locale) { onOpenDayDetail(day.date) }
                        Spacer(Modifier.height(8.dp))
                    }
                }
                // Placed after any virtual today card; it needs both no real days and no running
                // load, so the illustration is not shown while a page is still in flight.
                if (existingDayCount == 0 && !isLoading) {
                    item(key = "empty-journal-state") { EmptyState() }
                }
            }
        }

        // Aligned to the bottom and drawn over the list, covering exactly the bottom padding
        // reserved in controlHeight.
        FloatingControls(
            modifier = Modifier.align(Alignment.BottomCenter),
            showGuides = showGuides,
            selection = pendingSelection,
            onContinueImport = onContinueImport,
            onOpenIdentify = onOpenIdentify,
            onOpenImport = onOpenImport,
        )
    }
}

/**
 * Draws a bottom panel whose background runs from transparent, to 78% of the background color at
 * 35% of its height, to fully opaque, so list cards fade out under the guides, import card and
 * buttons.
 */
@Composable
private fun FloatingControls(
    selection: PendingImportSelection?,
    showGuides: Boolean,
    onContinueImport: () -> Unit,
    onOpenIdentify: () -> Unit,
    onOpenImport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val fontScale = LocalDensity.current.fontScale
    val hasLargeFont = fontScale > 1.15f
    // Same rules as controlHeight in HomeScreen; the list padding equals this panel's height only
    // while the two stay identical.
    val height = when {
        showGuides -> if (hasLargeFont) 270.dp else 190.dp
        selection != null -> if (hasLargeFont) 224.dp else 142.dp
        else -> if (hasLargeFont) 146.dp else 88.dp
    }

    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.35f to BirdyColors.background.copy(alpha = 0.78f),
                    1f to BirdyColors.background,
                )
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Content is capped at 340dp and centered; children stack as guides, pending-import card,
        // then buttons, with 8dp between those present.
        Column(
            Modifier
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (showGuides) {
                QuickActionGuides()
            }
            if (selection != null) {
                PendingImportCard(selection, onContinueImport)
            }
            ActionButtons(onOpenIdentify, onOpenImport)
        }
    }
}

/**
 * The whole card is one click target; the title and the status line both switch on isActiveBatch.
 */
@Composable
private fun PendingImportCard(selection: PendingImportSelection, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("unfinished-import-card"),
        shape = RoundedCornerShape(16.dp),
        color = BirdyColors.liferGoldPale,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("▶", color = BirdyColors.liferGold, fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(
                        if (selection.isActiveBatch) R.string.previous_batch_importing
                        else R.string.unfinished_import_title
                    ),
                    color = BirdyColors.primaryText,
                    style = BirdyType.bodyFont,
                )
                // An active batch shows progress as completed over total, with a null
                // completedCount shown as 0, so 3 of 10 reads 3/10. Otherwise a formatted string
                // receives the item count and the video count as its two arguments.
                val status = if (selection.isActiveBatch) {
                    "${selection.completedCount ?: 0}/${selection.itemCount}"
                } else {
                    stringResource(
                        R.string.unfinished_import_count,
                        selection.itemCount,
                        selection.videoCount,
                    )
                }
                Text(status, color = BirdyColors.secondaryText, style = BirdyType.sansCaption)
            }
            Text(
                stringResource(R.string.continue_action),
                color = BirdyColors.accent,
                style = BirdyType.captionFont,
            )
        }
    }
}

/**
 * Reads greeting and todayLabel straight from the model each time this list item composes; it
 * keeps no state of its own.
 */
@Composable
private fun GreetingHeader(model: HomeViewModel, locale: Locale) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(model.greeting(locale), color = BirdyColors.primaryText, style = BirdyType.titleFont)
        Spacer(Modifier.height(2.dp))
        Text(model.todayLabel(locale), color = BirdyColors.secondaryText, style = BirdyType.captionFont.copy(fontSize = 14.sp))
    }
}

/**
 * Large fonts stack the buttons in a 116dp column where each weight of 1 gets (116 - 8) / 2 =
 * 54dp; otherwise they share a 58dp row.
 */
@Composable
private fun ActionButtons(onIdentify: () -> Unit, onImport: () -> Unit) {
    val hasLargeFont = LocalDensity.current.fontScale > 1.15f
    if (hasLargeFont) {
        Column(
            Modifier.fillMaxWidth().height(116.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Arguments follow the parameter order title, test tag, emphasized, onClick, modifier;
            // only the identify button is emphasized.
            FloatingActionButton(
                stringResource(R.string.home_identify_action),
                "identify-button",
                true,
                onIdentify,
                Modifier.weight(1f).fillMaxWidth(),
            )
            FloatingActionButton(
                stringResource(R.string.home_batch_import_action),
                "import-button",
                false,
                onImport,
                Modifier.weight(1f).fillMaxWidth(),
            )
        }
    } else {
        // Example of the 0.58 to 0.42 split: a 340dp column minus 32dp padding leaves 308dp, and
        // minus the 8dp gap leaves 300dp, giving buttons of 174dp and 126dp.
        Row(
            Modifier
                .fillMaxWidth()
                .height(58.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FloatingActionButton(
                stringResource(R.string.home_identify_action),
                "identify-button",
                true,
                onIdentify,
                Modifier.weight(0.58f),
            )
            FloatingActionButton(
                stringResource(R.string.home_batch_import_action),
                "import-button",
                false,
                onImport,
                Modifier.weight(0.42f),
            )
        }
    }
}

/**
 * Fills the height given by its parent, so the Row or Column in ActionButtons decides the button
 * size. Emphasized buttons use a fixed dark fill, no border, a 3dp shadow and pale gold text; the
 * others use the card color, a faint 1dp border and a 1dp shadow. The title stays on one centered
 * line and ends with an ellipsis when too long.
 */
@Composable
private fun FloatingActionButton(
    title: String,
    testTag: String,
    emphasized: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxHeight()
            .clickable(onClick = onClick)
            .testTag(testTag),
        shape = RoundedCornerShape(30.dp),
        color = if (emphasized) Color(0xFF0E0E0D) else BirdyColors.cardBackground,
        border = if (emphasized) null else BorderStroke(1.dp, BirdyColors.secondaryText.copy(alpha = 0.22f)),
        shadowElevation = if (emphasized) 3.dp else 1.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 8.dp),
                color = if (emphasized) BirdyColors.liferGoldPale else BirdyColors.primaryText,
                style = BirdyType.bodyFont,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The 0.55 to 0.45 split is close to the 0.58 to 0.42 button split, so in the row layout each hint
 * sits roughly above its button; the gap is 18dp here against 8dp between the buttons.
 */
@Composable
private fun QuickActionGuides() {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top,
    ) {
        QuickActionGuide(stringResource(R.string.home_identify_guide), Modifier.weight(0.55f))
        QuickActionGuide(stringResource(R.string.home_import_guide), Modifier.weight(0.45f))
    }
}

@Composable
private fun QuickActionGuide(text: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .background(BirdyColors.liferGoldPale.copy(alpha = 0.85f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = BirdyColors.secondaryText,
            style = BirdyType.sansCaption,
            maxLines = 1,
        )
        // Draws a curved arrow scaled to the 48 by 34dp box: one cubic stroke runs from near the
        // top to the tip at 52% of the width and 88% of the height, then a second stroke passes
        // through that same tip to form the head.
        Canvas(Modifier.size(width = 48.dp, height = 34.dp)) {
            val w = size.width
            val h = size.height
            val stroke = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round)
            drawPath(
                Path().apply {
                    moveTo(w * 0.38f, 2.dp.toPx())
                    cubicTo(w * 0.82f, h * 0.20f, w * 0.15f, h * 0.57f, w * 0.52f, h * 0.88f)
                    moveTo(w * 0.28f, h * 0.72f)
                    quadraticTo(w * 0.40f, h * 0.86f, w * 0.52f, h * 0.88f)
                    quadraticTo(w * 0.66f, h * 0.77f, w * 0.67f, h * 0.62f)
                },
                BirdyColors.secondaryText,
                style = stroke,
            )
        }
    }
}

/**
 * Stacks the illustration over the empty-journal text; the empty-state tag lets tests find it.
 */
@Composable
private fun EmptyState() {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp)
            .testTag("empty-state"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyDiaryBirdIllustration()
        Spacer(Modifier.height(14.dp))
        Text(
            stringResource(R.string.empty_journal_title),
            color = BirdyColors.secondaryText,
            style = BirdyType.bodyFont.copy(fontSize = 15.sp),
        )
    }
}

/** A sketched bird on a diary page, shown when the journal is empty. */
@Composable
fun EmptyDiaryBirdIllustration() {
    // Every coordinate is a fraction of the canvas size, so the drawing scales with its 118 by
    // 96dp box. The page is a filled shape whose last curve ends at its start point.
    Canvas(Modifier.size(width = 118.dp, height = 96.dp)) {
        val w = size.width
        val h = size.height
        val page = Path().apply {
            moveTo(w * 0.14f, h * 0.13f)
            cubicTo(w * 0.30f, h * 0.04f, w * 0.65f, h * 0.16f, w * 0.86f, h * 0.08f)
            cubicTo(w * 0.95f, h * 0.37f, w * 0.80f, h * 0.60f, w * 0.89f, h * 0.85f)
            cubicTo(w * 0.67f, h * 0.94f, w * 0.33f, h * 0.85f, w * 0.12f, h * 0.91f)
            cubicTo(w * 0.21f, h * 0.64f, w * 0.07f, h * 0.36f, w * 0.14f, h * 0.13f)
        }
        drawPath(page, color = BirdyColors.recognitionWash.copy(alpha = 0.82f))
        val ink = BirdyColors.secondaryText.copy(alpha = 0.82f)
        // The bird is a set of separate strokes: a closed body loop, a tail, a wing line, a beak
        // of two quadratic strokes meeting at 94% of the width, and two legs; the eye is added
        // below as a filled circle.
        val bird = Path().apply {
            moveTo(w * 0.23f, h * 0.54f)
            cubicTo(w * 0.37f, h * 0.64f, w * 0.50f, h * 0.43f, w * 0.57f, h * 0.38f)
            cubicTo(w * 0.66f, h * 0.23f, w * 0.85f, h * 0.36f, w * 0.80f, h * 0.53f)
            cubicTo(w * 0.70f, h * 0.78f, w * 0.39f, h * 0.83f, w * 0.23f, h * 0.54f)
            moveTo(w * 0.25f, h * 0.59f)
            cubicTo(w * 0.19f, h * 0.53f, w * 0.15f, h * 0.50f, w * 0.11f, h * 0.43f)
            moveTo(w * 0.35f, h * 0.59f)
            cubicTo(w * 0.45f, h * 0.74f, w * 0.56f, h * 0.61f, w * 0.62f, h * 0.54f)
            moveTo(w * 0.81f, h * 0.43f)
            quadraticTo(w * 0.90f, h * 0.47f, w * 0.94f, h * 0.49f)
            quadraticTo(w * 0.88f, h * 0.52f, w * 0.79f, h * 0.54f)
            moveTo(w * 0.43f, h * 0.73f)
            quadraticTo(w * 0.43f, h * 0.81f, w * 0.38f, h * 0.87f)
            moveTo(w * 0.55f, h * 0.73f)
            quadraticTo(w * 0.54f, h * 0.82f, w * 0.59f, h * 0.87f)
        }
        drawPath(bird, ink, style = Stroke(1.7.dp.toPx(), cap = StrokeCap.Round))
        drawCircle(ink, radius = 1.3.dp.toPx(), center = Offset(w * 0.73f, h * 0.41f))
    }
}

/**
 * Kotlin's uppercase() uses the invariant locale rather than the device locale, so the label from
 * HomeScreen is upper-cased the same way on every device.
 */
@Composable
private fun MonthHeader(title: String) {
    Text(
        text = title.uppercase(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
        color = BirdyColors.secondaryText,
        style = BirdyType.sansCaption,
        letterSpacing = 0.5.sp,
    )
}

@Composable
private fun DateCard(day: DaySection, locale: Locale, onClick: () -> Unit) {
    // Remembered per date and locale; Date reads day.date as epoch milliseconds. Chinese locales
    // get a numeric month-and-day pattern, all other locales an abbreviated month and day, such as
    // Mar 5.
    val dateText = remember(day.date, locale) {
        SimpleDateFormat(if (locale.language == "zh") "M月d日" else "MMM d", locale).format(Date(day.date))
    }
    // The highlight color depends on the date and the today flag; the location label below reuses
    // it at 66% alpha.
    val highlightColor = diaryHighlightColor(day.date, day.isVirtualToday)
    // Built on every composition but applied only to the virtual today card, which gets this
    // dashed outline (7dp dashes, 5dp gaps) in place of a solid border.
    val dashedBorder = Modifier.drawBehind {
        drawRoundRect(
            color = BirdyColors.accent.copy(alpha = 0.44f),
            size = size,
            cornerRadius = CornerRadius(23.dp.toPx()),
            style = Stroke(1.6.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 5.dp.toPx()))),
        )
    }
    // Today's card has a 78dp minimum height, other days 142dp; only non-today cards get the faint
    // 1dp solid border.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (day.isVirtualToday) 78.dp else 142.dp)
            .then(if (day.isVirtualToday) dashedBorder else Modifier)
            .clickable(onClick = onClick)
            .testTag("date-card"),
        shape = RoundedCornerShape(23.dp),
        color = BirdyColors.paper,
        border = if (day.isVirtualToday) null else BorderStroke(1.dp, BirdyColors.primaryText.copy(alpha = 0.08f)),
    ) {
        Box(contentAlignment = Alignment.CenterStart) {
            // Ruled lines start 28dp down and repeat every 29dp while they stay above the bottom
            // edge; a 142dp card gets lines at 28, 57, 86 and 115dp.
            Canvas(Modifier.matchParentSize()) {
                val spacing = 29.dp.toPx()
                var y = 28.dp.toPx()
                while (y < size.height) {
                    drawLine(BirdyColors.accent.copy(alpha = 0.095f), Offset(0f, y), Offset(size.width, y), strokeWidth = 0.6.dp.toPx())
                    y += spacing
                }
            }
            if (day.isVirtualToday) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 12.dp, end = 36.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    HandDrawnLabel(
                        stringResource(R.string.home_today),
                        highlightColor,
                        BirdyColors.primaryText,
                        BirdyType.titleFont,
                    )
                    HandDrawnLabel(
                        stringResource(R.string.home_today_prompt),
                        highlightColor.copy(alpha = 0.66f),
                        BirdyColors.recognitionInk,
                        BirdyType.sansCaption,
                        maxLines = 2,
                        modifier = Modifier.weight(1f),
                    )
                }
                // The chevron is aligned to the Box's end edge, inside the 36dp end padding that
                // the Row leaves free.
                Text("›", Modifier.align(Alignment.CenterEnd).padding(end = 16.dp), color = BirdyColors.secondaryText, style = BirdyType.titleFont)
            } else {
                Column(
                    Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        DateCardDateLabel(
                            text = dateText,
                            color = highlightColor,
                        )
                        // The location label is shown only for a non-null name that is not blank.
                        day.locationName?.takeIf { it.isNotBlank() }?.let {
                            HandDrawnLabel(it, highlightColor.copy(alpha = 0.66f), BirdyColors.recognitionInk, BirdyType.sansCaption)
                        }
                    }
                    StickerRow(day.previewAssetIdentifiers)
                }
            }
        }
    }
}

/**
 * Draws the date in a fixed 94dp highlight label, picking the largest font size that keeps it on
 * one line.
 */
@Composable
internal fun DateCardDateLabel(text: String, color: Color) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val baseStyle = BirdyType.titleFont.copy(letterSpacing = (-0.25).sp)
    // Text width available inside the label after HandDrawnLabel's 9dp padding on each side; each
    // dp value is rounded to pixels separately. At density 2 this is 188 - 2 * 18 = 152px.
    val maxWidthPx = with(density) { 94.dp.roundToPx() - 9.dp.roundToPx() * 2 }
    // Shrinks the font step by step until the date fits on a single line.
    val fittedStyle = remember(text, density.density, density.fontScale, measurer) {
        (0..22).asSequence()
            .map { baseStyle.copy(fontSize = (22f - it * 0.25f).sp) }
            .firstOrNull { measurer.measure(text, it, softWrap = false, maxLines = 1).size.width <= maxWidthPx }
            ?: baseStyle.copy(fontSize = 16.5.sp)
    }
    // fittedStyle comes from up to 23 sizes, 22sp down to 16.5sp in 0.25sp steps, measured lazily
    // until the first one fits; the fallback equals the last step, so text still too wide is drawn
    // at 16.5sp and ends in an ellipsis. HandDrawnLabel forces the same -0.25sp letter spacing
    // used when measuring, so measured and drawn widths agree.
    HandDrawnLabel(
        text = text,
        drawColor = color,
        textColor = BirdyColors.primaryText,
        style = fittedStyle,
        modifier = Modifier
            .width(94.dp)
            .testTag("date-card-date"),
        fillWidth = true,
    )
}

/**
 * The Canvas matches the Box, whose size comes from the Text and its 9dp by 6dp padding, so the
 * highlight always wraps the text. Control points at -2% and up to 105% of the height let the fill
 * bulge slightly past the top and bottom edges, and close() joins the end back to the start. Any
 * letterSpacing in style is replaced by -0.25sp. With fillWidth the Text takes the Box's full
 * width, so a fixed-width caller gets text centered across that width.
 */
@Composable
private fun HandDrawnLabel(
    text: String,
    drawColor: Color,
    textColor: Color,
    style: androidx.compose.ui.text.TextStyle,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    fillWidth: Boolean = false,
) {
    Box(contentAlignment = Alignment.Center, modifier = modifier) {
        Canvas(Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height
            val highlight = Path().apply {
                moveTo(0f, h * 0.22f)
                cubicTo(w * 0.18f, -h * 0.02f, w * 0.35f, h * 0.22f, w * 0.54f, h * 0.12f)
                cubicTo(w * 0.78f, -h * 0.02f, w * 0.94f, h * 0.08f, w, h * 0.25f)
                quadraticTo(w * 0.96f, h * 0.54f, w * 0.94f, h * 0.82f)
                cubicTo(w * 0.69f, h * 1.05f, w * 0.55f, h * 0.75f, w * 0.28f, h * 0.88f)
                quadraticTo(w * 0.13f, h * 1.03f, w * 0.04f, h * 0.90f)
                close()
            }
            drawPath(highlight, drawColor)
        }
        Text(
            text = text,
            modifier = Modifier
                .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                .padding(horizontal = 9.dp, vertical = 6.dp),
            color = textColor,
            style = style.copy(letterSpacing = (-0.25).sp),
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Keeps at least 66dp of height, 2dp more than one unscaled 64dp thumbnail, even when there are no
 * assets.
 */
@Composable
private fun StickerRow(assets: List<String>) {
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 66.dp)
            .testTag("date-card-thumbnails")
    ) {
        val visibleCount = minOf(assets.size, 6)
        // At most six thumbnails are counted, and each one after the first adds 64 - 11 = 53dp.
        // Example: six assets need 64 + 5 * 53 = 329dp; in a 300dp row the scale is 300 / 329,
        // about 0.91, giving thumbnails of about 58dp with about 10dp of overlap. With no assets
        // stackWidth is 0dp and the scale stays 1.
        val stackWidth = if (visibleCount == 0) 0.dp else 64.dp + 53.dp * (visibleCount - 1)
        // Scale the stack down when it would not fit the available width.
        val scale = if (stackWidth > maxWidth) maxWidth / stackWidth else 1f
        Box(
            Modifier.fillMaxWidth(),
            contentAlignment = if (visibleCount == 6) {
                Alignment.Center
            } else {
                Alignment.CenterStart
            },
        ) {
            // The whole asset list is passed; size, overlap and border share one scale factor, so
            // the stack keeps its proportions when shrunk.
            OverlappingPhotoThumbnails(
                assetIdentifiers = assets,
                size = 64.dp * scale,
                maxSlots = 6,
                overlap = 11.dp * scale,
                borderWidth = 3.dp * scale,
                modifier = Modifier.testTag("date-card-thumbnail-stack"),
            )
        }
    }
}
