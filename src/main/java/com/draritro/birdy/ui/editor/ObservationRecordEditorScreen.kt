/*
 * Editor screen for a single observation record. It collects the view model's state, draws a top
 * bar and the record content, and shows date, time, species and delete dialogs whenever their
 * local flags are set. Each edit is sent to the view model, and the updated state then flows back
 * through the collected state to redraw the screen. Data loads whenever observationId changes.
 * Location refreshes only when locationUpdateCount rises above zero. System back and the top-bar
 * back both leave through leaveEditor inside a coroutine.
 */
package com.draritro.birdy.ui.editor

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draritro.birdy.R
import com.draritro.birdy.service.ChecklistSpecies
import com.draritro.birdy.ui.common.SpeciesPickerSheet
import com.draritro.birdy.ui.detail.SpeciesDetailDateTime
import com.draritro.birdy.ui.theme.BirdyColors
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ObservationRecordEditorScreen(
    observationId: Long,
    onNavigateUp: () -> Unit,
    onSaved: () -> Unit,
    viewModel: ObservationRecordEditorViewModel = viewModel(factory = ObservationRecordEditorViewModel.Factory(observationId)),
    onOpenLocationEditor: (Long) -> Unit = {},
    onPickMedia: (() -> Unit)? = null,
    locationUpdateCount: Int = 0,
) {
    // The state is collected with lifecycle awareness, so collection follows the screen's
    // lifecycle, and every new emission recomposes the screen and its dialogs.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Only the first configured locale is used, and it is passed to the content for formatting.
    val locale = LocalConfiguration.current.locales[0]
    // These dialog flags and the species query use remember, not rememberSaveable, so they survive
    // recomposition but not recreation of the activity.
    var showDatePicker by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showSpeciesPicker by remember { mutableStateOf(false) }
    var speciesQuery by remember { mutableStateOf("") }
    val launcher =
        if (onPickMedia == null) {
            // The system picker is registered only when no onPickMedia callback is supplied. It
            // allows up to 20 items and hands the chosen URIs straight to addMedia.
            rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems = 20), viewModel::addMedia)
        } else {
            null
        }
    // A supplied callback takes precedence. Otherwise the registered launcher opens the picker
    // with the image-only filter.
    val pickMedia: () -> Unit = onPickMedia ?: { launcher?.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }

    // Keyed on observationId, so load runs on first composition and again whenever the id changes.
    LaunchedEffect(observationId) { viewModel.load() }
    // Restarts each time the counter changes. The initial value of 0 is skipped, so only later
    // increments, such as 1 or 2, trigger refreshLocation.
    LaunchedEffect(locationUpdateCount) {
        if (locationUpdateCount > 0) viewModel.refreshLocation()
    }
    // Routes hardware back through the same leaveEditor path as the top-bar back button.
    BackHandler { scope.launch { leaveEditor(viewModel, onNavigateUp) } }
    Scaffold(
        containerColor = BirdyColors.background,
        topBar = {
            ObservationTopBar(
                updating = state.isSaving,
                onBack = { scope.launch { leaveEditor(viewModel, onNavigateUp) } },
                onDelete = { showDeleteDialog = true },
            )
        },
    ) { padding ->
        ObservationRecordEditorContent(
            padding = padding,
            model = viewModel,
            state = state,
            onPickMedia = pickMedia,
            locale = locale,
            onOpenLocationEditor = onOpenLocationEditor,
            observationId = observationId,
            scope = scope,
            onSaved = onSaved,
            speciesQuery = speciesQuery,
            onSpeciesQueryChange = { speciesQuery = it },
            showSpeciesPicker = showSpeciesPicker,
            onShowSpeciesPicker = { showSpeciesPicker = it },
            onShowDatePicker = { showDatePicker = it },
            onShowTimePicker = { showTimePicker = it },
        )
    }
    if (showDatePicker) {
        // Recomputed only when observedAt changes, so the picker reopens on the record's current
        // day.
        val initialDate = remember(state.observedAt) { SpeciesDetailDateTime.datePickerSelectionMillis(state.observedAt) }
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = initialDate)
        // Confirming combines the chosen day with the record's current hour, then adds the minute
        // back in milliseconds. For a record at 14:37, the hour 14 is passed and 37 × 60,000 =
        // 2,220,000 ms is added. If nothing is selected, the initial date is used.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    val calendar =
                        Calendar.getInstance().apply { timeInMillis = state.observedAt }
                    viewModel.updateObservedAt(
                        SpeciesDetailDateTime.combineDatePickerSelectionAndHour(
                            pickerState.selectedDateMillis ?: initialDate,
                            calendar[Calendar.HOUR_OF_DAY],
                        ) + calendar[Calendar.MINUTE] * 60_000L,
                    )
                    showDatePicker = false
                }) { Text(stringResource(R.string.done)) }
            },
            modifier = Modifier.testTag("record-date-picker"),
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text(stringResource(R.string.cancel)) } },
        ) { DatePicker(state = pickerState) }
    }
    if (showTimePicker) {
        // The Calendar uses the device's default time zone, so the hour and minute shown are local
        // time.
        val calendar = remember(state.observedAt) { Calendar.getInstance().apply { timeInMillis = state.observedAt } }
        // The third argument, false, asks for a 12-hour input rather than a 24-hour one.
        val pickerState = rememberTimePickerState(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], false)
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    val updated =
                        Calendar.getInstance().apply {
                            // Starting from observedAt keeps the existing date, so only the hour
                            // and minute change, and seconds and milliseconds are zeroed.
                            timeInMillis = state.observedAt
                            set(Calendar.HOUR_OF_DAY, pickerState.hour)
                            set(Calendar.MINUTE, pickerState.minute)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }
                    viewModel.updateObservedAt(updated.timeInMillis)
                    showTimePicker = false
                }) { Text(stringResource(R.string.done)) }
            },
            modifier = Modifier.testTag("record-time-picker"),
            dismissButton = { TextButton(onClick = { showTimePicker = false }) { Text(stringResource(R.string.cancel)) } },
            text = { TimeInput(state = pickerState) },
        )
    }
    if (showSpeciesPicker) {
        // Keyed on speciesQuery, so each keystroke cancels the previous search and starts a new
        // one. The search runs on the Default dispatcher to stay off the main thread. The list
        // starts empty until the first result arrives.
        val suggestions by produceState(emptyList<ChecklistSpecies>(), speciesQuery) {
            value = withContext(Dispatchers.Default) { viewModel.searchSpecies(speciesQuery) }
        }
        SpeciesPickerSheet(
            query = speciesQuery,
            species = suggestions,
            onQueryChange = { speciesQuery = it },
            onSelect = {
                viewModel.selectSpecies(it)
                showSpeciesPicker = false
            },
            onDismiss = { showSpeciesPicker = false },
            testTagPrefix = "record",
        )
    }
    // The dialog is dismissed before deletion is launched, so it cannot be confirmed twice while
    // deleteRecord runs.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    scope.launch { deleteRecord(viewModel, onNavigateUp) }
                }) { Text(stringResource(R.string.delete)) }
            },
            modifier = Modifier.testTag("record-delete-confirmation"),
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_observation_record)) },
            text = {
                val videosCount = state.media.count { it.stored.mimeType.startsWith("video/") }
                val photosCount = state.media.size - videosCount
                Text(
                    if (videosCount > 0) {
                        // Media whose MIME type starts with "video/" count as videos, and the rest
                        // count as photos. With 5 items and 2 videos, this message gets 3 photos
                        // and 2 videos.
                        stringResource(R.string.delete_observation_media, photosCount, videosCount)
                    } else {
                        // With no videos, a photo-only message is used, and it is shown even when
                        // the photo count is 0.
                        stringResource(R.string.delete_observation_photos, photosCount)
                    },
                )
            },
        )
    }
}

/**
 * Section headings are upper-cased using the default locale, which can differ from the
 * configuration locale read above.
 */
@Composable
internal fun SectionLabel(text: String) {
    Text(text.uppercase(Locale.getDefault()), style = MaterialTheme.typography.labelLarge, color = BirdyColors.secondaryText, fontWeight = FontWeight.Bold)
}
