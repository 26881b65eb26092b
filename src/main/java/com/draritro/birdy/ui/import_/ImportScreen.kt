/*
 * The screen collects the view model's flows and, on every recomposition, works out the visible
 * rows, the day groups, the counts and the current selection. It lays these out in one lazy
 * column, with identify-all in the top bar and save-all in the bottom bar. Picked URIs are written
 * to the pending store before processSelectedPhotos runs, and the store's active batch is updated
 * each time the completed count changes. Selection is local state holding row ids: day tiles add
 * to it, the selection strip removes from it, and identifying the selection clears it. Saving runs
 * in the composition's scope, while selection identification runs in the view model's scope.
 */
package com.draritro.birdy.ui.import_

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.ui.common.BatchMediaPickerContract
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import com.draritro.birdy.util.DateFormatters
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Batch import: picks photos and videos (or takes a pending selection), shows the rows by day,
 * identifies them all, one by one or a selection, and saves all; onOpenPendingImport then gets the
 * latest saved capture time to open that day. The picked selection stays in the pending store
 * until the save, so an unfinished import can be continued.
 */
@Composable
fun ImportScreen(
    onBackClick: () -> Unit,
    onOpenPendingImport: (Long) -> Unit,
    onOpenSpeciesSummary: (String) -> Unit = {},
    selectedUris: List<Uri>? = null,
    obscureContent: Boolean = false,
    paidFeaturesVisible: Boolean = false,
    onOpenMembership: () -> Unit = {},
    viewModel: ImportViewModel = viewModel(
        factory = BirdyApp.instance.let { app ->
            ImportViewModel.Factory(
                app.birdRepository,
                app.identificationService,
                app.photoImportService,
                app.imageCache,
                app.birdChecklist,
                locationResolver = app.locationCache,
            )
        },
    ),
) {
    // The store comes from the application singleton, not from the view model, so its batch
    // outlives both this screen and its view model.
    val pendingStore = BirdyApp.instance.pendingImportSelectionStore
    // Lifecycle-aware collection stops reading the flows while the screen is below STARTED.
    val results = viewModel.results.collectAsStateWithLifecycle()
    val completedCount = viewModel.completedCount.collectAsStateWithLifecycle()
    val saveState = viewModel.saveState.collectAsStateWithLifecycle()
    val bulkIdentificationState = viewModel.bulkIdentificationState.collectAsStateWithLifecycle()
    // The set holds ids rather than rows, so selected rows keep their selection as results update.
    // Being remembered but not saved, it is lost when the activity is recreated.
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val scope = rememberCoroutineScope()
    val locale = Locale.getDefault()
    val isChinese = locale.language == "zh"
    val picker = rememberLauncherForActivityResult(BatchMediaPickerContract()) { uris ->
        if (uris.isEmpty()) {
            // A cancelled or empty pick leaves the screen only when nothing has been imported yet;
            // rows that already exist stay on screen.
            if (viewModel.results.value.isEmpty()) onBackClick()
        } else {
            // Saving the batch first keeps the selection in the store even if processing is
            // interrupted.
            pendingStore.saveActiveBatch(uris)
            viewModel.processSelectedPhotos(uris)
        }
    }
    // This runs once when the screen enters composition. The empty-results check stops a retained
    // view model from picking or processing the same photos again.
    LaunchedEffect(Unit) {
        if (viewModel.results.value.isEmpty()) {
            // URIs handed in by the caller skip the picker and are not written to the pending
            // store here.
            if (selectedUris.isNullOrEmpty()) picker.launch(Unit) else viewModel.processSelectedPhotos(selectedUris)
        }
    }
    LaunchedEffect(completedCount.value) {
        // This records progress under the active session's id and does nothing when the store has
        // no active selection.
        pendingStore.selection.value?.let { pendingStore.updateActiveBatch(it.sessionId, completedCount.value) }
    }
    LaunchedEffect(results.value) {
        // This runs again on every results change. The view model is asked only when paid features
        // are visible, and membership opens only when it answers true.
        if (paidFeaturesVisible && viewModel.consumeQuotaMembershipPresentation()) onOpenMembership()
    }

    // Duplicates are shown as tiles but left out of organizable, so the progress counts ignore
    // them.
    val rows = results.value.filter { it.isVisibleOrganizerItem }
    val organizable = rows.filter { !it.isDuplicate }
    // Rows with no capture time share the Long.MAX_VALUE key, which no real day start reaches.
    // groupBy keeps the order in which groups first appear in the sorted list.
    val days = rows.sortedWith(CapturedAtComparator())
        .groupBy { row -> row.capturedAt?.let(DateFormatters::startOfDay) ?: Long.MAX_VALUE }
        .toList()
    // This count covers all results, not only the visible rows.
    val bulkButtonCount = results.value.count { it.isAwaitingAutomaticIdentification }
    // The strip follows the display order of rows, not the order in which ids were selected.
    val selection = rows.filter { it.id in selectedIds.value }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.organize_import)) },
                navigationIcon = { TextButton(onClick = onBackClick) { Text(stringResource(R.string.back)) } },
                actions = {
                    TextButton(
                        onClick = viewModel::identifyAllReady,
                        enabled = results.value.any { it.isWaitingForIdentification && !it.isDeleted },
                        modifier = Modifier.testTag("import-identify-all"),
                    ) { Text(stringResource(R.string.identify_all)) }
                },
            )
        },
        bottomBar = {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                // The failure text stays above the button until the save state leaves FAILED.
                if (saveState.value == ImportSaveState.FAILED) {
                    Text(stringResource(R.string.import_save_failed), color = BirdyColors.secondaryText, style = BirdyType.sansMeta)
                }
                // Disabling the button while the state is SAVING stops a second tap from starting
                // another save. The coroutine belongs to the composition, so it is cancelled if
                // the screen leaves composition.
                Button(
                    onClick = { scope.launch { saveAllAndClear(viewModel, pendingStore, onOpenPendingImport) } },
                    enabled = viewModel.canSaveAll && saveState.value != ImportSaveState.SAVING,
                    modifier = Modifier.fillMaxWidth().height(50.dp).testTag("import-save-all"),
                    shape = RoundedCornerShape(14.dp),
                ) { SaveAllLabel(saveState) }
            }
        },
        containerColor = BirdyColors.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .then(if (obscureContent && !viewModel.isComplete) Modifier.blur(12.dp) else Modifier),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                OrganizerProgressItem(
                    resolvedCount = organizable.count { it.isOrganized },
                    failedCount = organizable.count { it.isFailed || it.isQuotaLimited },
                    resolvableCount = organizable.size,
                )
            }
            // The lifer banner is handed the results state itself rather than a list built here.
            if (viewModel.lifersInBatch.isNotEmpty()) item { LiferBannerItem(locale, results, isChinese) }
            if (rows.any { it.isQuotaLimited }) item { QuotaBannerItem(viewModel, paidFeaturesVisible) }
            // This message is independent of the tiles; duplicate rows are still listed by day
            // below it.
            if (viewModel.allDeduplicated) {
                item { Text(stringResource(R.string.all_already_imported), Modifier.padding(horizontal = 16.dp)) }
            }
            if (bulkButtonCount > 0) {
                item { IdentifyAllDraftsButton(viewModel, selectedIds, bulkIdentificationState, bulkButtonCount) }
            }
            // Each group's day start, or Long.MAX_VALUE for undated rows, is unique after groupBy,
            // so it is safe to use as the item key.
            days.forEach { (dateMillis, dayResults) ->
                item(key = dateMillis) { DayResultsItem(dateMillis, locale, dayResults, isChinese, selectedIds)(this) }
            }
            if (selection.isNotEmpty()) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Keys come from row ids. Lazy lists reject duplicate keys, so ids
                            // must be unique within the selection.
                            items(
                                selection.size,
                                key = ItemKeyAt({ (it as PendingBirdResult).id }, selection),
                                contentType = ItemContentTypeAt(NoContentType, selection),
                            ) { index ->
                                SelectionThumbnailItem(selection) { id -> selectedIds.value -= id }(this, index)
                            }
                        }
                        // The selection is cleared even when no selected row can be organized. The
                        // identification runs in viewModelScope, so it continues after this screen
                        // goes away.
                        Button(
                            // One identification serves the whole selection (photos of the same bird).
                            onClick = {
                                val candidates = selection.filter { it.canOrganize }
                                if (candidates.isNotEmpty()) viewModel.viewModelScope.launch { viewModel.identifySelection(candidates) }
                                selectedIds.value = emptySet()
                            },
                            modifier = Modifier.testTag("import-identify-selection"),
                        ) { Text(stringResource(R.string.identify_once)) }
                    }
                }
            }
        }
    }
}
