/*
 * Shows the Profile tab: a header with avatar, name and species count, then grouped settings rows,
 * and every dialog and sheet those rows open. State comes from app-wide stores and view models
 * collected as lifecycle-aware state, from local remembered state filled by effects and
 * activity-result callbacks, and from job handles for backup export and restore. Many rows only
 * set `dialog`, and the `when` after the column turns that value into one dialog, with picking or
 * dismissing setting it back to null. Export shows a bottom sheet while its state is non-null and
 * switches to Saving before the save picker opens. Restore first inspects a chosen file into a
 * prepared restore, which runs only after the user confirms it.
 */
package com.draritro.birdy.ui.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.service.BirdingRegion
import com.draritro.birdy.service.backup.DiaryBackupRestorePhase
import com.draritro.birdy.service.backup.DiaryBackupRestoreProgress
import com.draritro.birdy.service.backup.DiaryBackupService
import com.draritro.birdy.service.backup.PreparedDiaryRestore
import com.draritro.birdy.service.identification.RecognitionMode
import com.draritro.birdy.ui.common.ExternalLinks
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import com.draritro.birdy.util.LocaleHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Which picker dialog is open; one at a time. */
private enum class ProfileDialog { NAME, ICON, LANGUAGE, REGION, MODE, SIGN_OUT, DELETE }

/**
 * The Profile tab: stats, name and avatar, then one row per setting, each joined to its own store
 * or service. [onSignOut] returns to login, also after the account is deleted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onSignOut: () -> Unit,
    onOpenImport: () -> Unit,
) {
    val context = LocalContext.current
    val app = BirdyApp.instance
    val scope = rememberCoroutineScope()
    // viewModel() returns the same instance for this owner across recompositions, so the factory
    // only builds it the first time.
    val viewModel: ProfileViewModel = viewModel(
        factory = ProfileViewModel.Factory(app.birdRepository, app.speciesLookup),
    )
    val deletionViewModel: AccountDeletionViewModel = viewModel(factory = AccountDeletionViewModel.Factory())
    val totalSpecies by viewModel.totalSpecies.collectAsStateWithLifecycle()
    val thisYearSpecies by viewModel.thisYearSpecies.collectAsStateWithLifecycle()
    val thisMonthSpecies by viewModel.thisMonthSpecies.collectAsStateWithLifecycle()
    val observedNames by viewModel.observedCanonicalLatinNames.collectAsStateWithLifecycle()
    // Created once and kept while the screen stays composed; its state flows drive the icon row
    // and the icon dialog.
    val iconController = remember { AppIconController(PackageManagerAppIconSystem(context)) }
    // Kept as a State object rather than a delegated value, so AppIconRow gets the State itself
    // and the icon dialog reads .value when it builds its choices.
    val currentIcon = iconController.currentOption.collectAsStateWithLifecycle()
    val iconIssue by iconController.issue.collectAsStateWithLifecycle()
    val updateState = app.appUpdates.state.collectAsStateWithLifecycle()
    val entitlement by app.entitlementStore.snapshot.collectAsStateWithLifecycle()
    val recognitionMode by app.recognitionModeStore.mode.collectAsStateWithLifecycle()
    val deletionState by deletionViewModel.state.collectAsStateWithLifecycle()
    // Null until loading fills it; the header shows an empty string meanwhile.
    val username = remember { mutableStateOf<String?>(null) }
    val avatarBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Separates "not loaded yet" from "loaded, but no picture": before loading the avatar circle
    // stays empty, afterwards a missing picture shows the name's first letter.
    val avatarLoaded = remember { mutableStateOf(false) }
    // Read from the preference only once; after that the region dialog writes both the preference
    // and this variable, so the row updates without reading the preference again.
    var regionCode by remember { mutableStateOf(app.birdingRegionPreference.getSelectedRegionCode()) }
    // The raw list is parsed once per composition, not on each recomposition.
    val regions = remember { loadBirdingRegions(context) }
    // Only the language part of the locale counts, so any locale whose language is "zh" gives
    // Chinese region names and link choices.
    val isChinese = LocaleHelper.currentLocale.language == "zh"
    // Null means no picker or confirmation is open.
    var dialog by remember { mutableStateOf<ProfileDialog?>(null) }
    var showUpdateSheet by remember { mutableStateOf(false) }

    // Stats and the icon are re-read on every resume, so a record or alias changed elsewhere shows.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer.
    DisposableEffect(lifecycleOwner) {
        // addObserver replays events up to the current state, so a screen composed while already
        // resumed also gets ON_RESUME straight away.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.loadStats()
                iconController.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect must end with a DisposableEffectResult; it is built from the same owner and
        // observer that were registered above.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Runs once when the screen enters composition; the three steps run one after another inside
    // this coroutine.
    LaunchedEffect(Unit) {
        loadUsername(context, username)
        loadAvatar(context, avatarBitmap, avatarLoaded)
        refreshEntitlements(app.entitlementStore)
    }
    // A deleted account has no session left, so the screen goes back to login.
    LaunchedEffect(deletionState) {
        // The effect restarts on each change of deletionState, so onSignOut runs once when the
        // state reaches DELETED.
        if (deletionState == AccountDeletionState.DELETED) onSignOut()
    }
    // The media picker hands back null when the user backs out, and then nothing changes.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                // The stream is opened and decoded on the IO dispatcher; a null stream or an image
                // BitmapFactory cannot decode both give null.
                val picked = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
                }
                // Back in the composition's scope after withContext returns; a failed decode
                // leaves the current avatar as it is.
                if (picked != null) updateAvatar(context, picked, avatarBitmap)
            }
        }
    }

    // Backup export and restore state, with the jobs that fill it.
    val backupService = remember { DiaryBackupService(context.applicationContext, app.birdRepository) }
    // A non-null value keeps the export sheet open; setting it to null closes the sheet.
    val backupExportState = remember { mutableStateOf<DiaryBackupExportUiState?>(null) }
    // The running export job, kept so a restart or close can cancel it.
    val backupExportJob = remember { mutableStateOf<Job?>(null) }
    val restoreState = remember { mutableStateOf<DiaryBackupRestoreUiState?>(null) }
    // Holds an inspected archive that is waiting for the user's go-ahead.
    val preparedRestore = remember { mutableStateOf<PreparedDiaryRestore?>(null) }
    // Set to an error message when the chosen file can't be used as a backup; the restore dialogs
    // show it.
    val restoreInspectionError = remember { mutableStateOf<String?>(null) }
    // Holds the inspection job and later the restore job; while it is non-null during Review, the
    // dialog shows progress instead of the confirm buttons.
    val restoreJob = remember { mutableStateOf<Job?>(null) }
    // backupService is remembered without keys, so this effect starts once and its result is
    // disposed only when the screen leaves composition.
    DisposableEffect(backupService) { RestoreDisposableEffect(backupService, restoreJob, preparedRestore) }
    // The previous export is cancelled before a new one starts, so two jobs never write the same
    // state; setting Preparing first opens the sheet at once.
    val startExport = {
        backupExportJob.value?.cancel()
        backupExportState.value = DiaryBackupExportUiState.Preparing
        backupExportJob.value = scope.launch { runBackupExport(backupService, context, backupExportState, backupExportJob) }
    }
    // The save picker's result only counts while the state is Saving; if the sheet was closed in
    // the meantime, the state is null and the result is ignored.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { destination ->
        val saving = backupExportState.value as? DiaryBackupExportUiState.Saving ?: return@rememberLauncherForActivityResult
        // A cancelled picker goes back to Ready, so the user can choose again.
        val ready = DiaryBackupExportUiState.Ready(saving.archive)
        // For example, backing out of the picker turns Saving(archive) back into Ready(archive),
        // and the sheet offers the location button again.
        if (destination == null) {
            backupExportState.value = ready
        } else {
            // The save gets Ready, so the archive it writes is the same one the Saving state held.
            scope.launch { saveBackupArchive(backupService, ready, destination, context, backupExportState) }
        }
    }
    // The user picks any document here; null means the picker was cancelled.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { source ->
        if (source != null) {
            // The inspection job is stored in restoreJob, so Cancel in the restore dialogs can
            // stop it.
            restoreJob.value = scope.launch {
                inspectRestoreArchive(
                    backupService,
                    source,
                    context,
                    restoreState,
                    preparedRestore,
                    restoreInspectionError,
                    restoreJob,
                )
            }
        }
    }

    // Padding comes after verticalScroll, so the inner gap scrolls with the content while the
    // background fills the whole screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BirdyColors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp)
            .testTag("profile-screen"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(BirdyColors.cardBackground)
                    .clickable {
                        // The picker only offers images, and its result goes to avatarPicker's
                        // callback above.
                        avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    .testTag("profile-avatar"),
                contentAlignment = Alignment.Center,
            ) {
                val bitmap = avatarBitmap.value
                if (bitmap != null) {
                    Image(
                        bitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.profile_change_avatar),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else if (avatarLoaded.value) {
                    // The first character of the name stands in for a missing picture; a null or
                    // empty name gives an empty string, e.g. "Ann" shows "A" and null shows
                    // nothing.
                    Text(username.value.orEmpty().take(1), style = BirdyType.titleFont, color = BirdyColors.accent)
                }
            }
            Spacer(Modifier.width(16.dp))
            Column {
                // Tapping the name opens the rename dialog.
                Text(
                    username.value.orEmpty(),
                    modifier = Modifier
                        .clickable { dialog = ProfileDialog.NAME }
                        .testTag("profile-username"),
                    style = BirdyType.titleFont,
                    color = BirdyColors.primaryText,
                )
                // The count comes from the view model's totalSpecies, which loadStats updates on
                // each resume.
                Text(
                    stringResource(R.string.profile_spotted_count, totalSpecies),
                    style = BirdyType.sansMeta,
                    color = BirdyColors.secondaryText,
                )
                // An empty diary points to import, the way to the first records.
                if (totalSpecies == 0) {
                    Text(
                        stringResource(R.string.profile_import_to_start),
                        modifier = Modifier.clickable(onClick = onOpenImport),
                        style = BirdyType.sansMeta,
                        color = BirdyColors.accent,
                    )
                }
            }
        }

        ProfileSection(stringResource(R.string.profile_section_lifers))
        Text(
            stringResource(R.string.life_list_year_month_stats, thisYearSpecies, thisMonthSpecies),
            style = BirdyType.bodyFont,
            color = BirdyColors.primaryText,
        )

        ProfileSection(stringResource(R.string.profile_section_recognition))
        // The trailing label follows recognitionMode from the store, so a pick in the mode dialog
        // shows here without local state.
        ProfileRow(stringResource(R.string.profile_recognition_mode), { dialog = ProfileDialog.MODE }) {
            Text(stringResource(recognitionMode.labelRes()), style = BirdyType.sansMeta, color = BirdyColors.secondaryText)
            Spacer(Modifier.width(4.dp))
            ChevronIcon()
        }
        RecognitionModeHint(recognitionMode)
        // This row opens no dialog; a tap only reloads entitlements in the screen's scope.
        ProfileRow(stringResource(R.string.profile_plan), { scope.launch { refreshEntitlements(app.entitlementStore) } }) {
            ProfileUsageRow(entitlement)
        }
        ProfileRow(stringResource(R.string.profile_birding_region), { dialog = ProfileDialog.REGION }) {
            // The saved code is looked up in the loaded list on each recomposition.
            val region = regions.firstOrNull { it.areaCode == regionCode }
            Text(
                when {
                    // Three cases: no code gives the "not set" text; a code missing from the list
                    // shows the raw code, e.g. a saved "X1" that isn't in the file shows "X1";
                    // otherwise the region's label is shown.
                    regionCode == null -> stringResource(R.string.profile_region_not_set)
                    region == null -> regionCode.orEmpty()
                    else -> region.label(isChinese)
                },
                style = BirdyType.sansMeta,
                color = BirdyColors.secondaryText,
            )
            Spacer(Modifier.width(4.dp))
            ChevronIcon()
        }
        Text(
            stringResource(R.string.profile_birding_region_hint),
            style = BirdyType.sansMeta,
            color = BirdyColors.secondaryText,
        )

        ProfileSection(stringResource(R.string.profile_section_appearance))
        // currentIcon is passed as a State, so AppIconRow reads the current option itself.
        ProfileRow(stringResource(R.string.profile_app_icon), { dialog = ProfileDialog.ICON }) { AppIconRow(currentIcon) }
        ProfileRow(stringResource(R.string.profile_language), { dialog = ProfileDialog.LANGUAGE }) { LanguageRow(isChinese) }

        ProfileSection(stringResource(R.string.profile_section_general))
        // The sheet is shown by the showUpdateSheet check after the dialogs.
        ProfileRow(stringResource(R.string.update_title), { showUpdateSheet = true }) { AppUpdateRow(updateState) }
        // Export starts straight from the row; the sheet opens because startExport sets a non-null
        // state.
        ProfileRow(stringResource(R.string.backup_export_title), startExport) { ChevronIcon() }
        ProfileRow(stringResource(R.string.backup_import_title), { openLauncher.launch(arrayOf("*/*")) }) { ChevronIcon() }
        ProfileRow(stringResource(R.string.profile_feedback), { ExternalLinks.openFeedbackEmail(context) }) { ChevronIcon() }
        // isChinese is passed along with the context to the link helpers.
        ProfileRow(stringResource(R.string.profile_terms), { ExternalLinks.openTerms(context, isChinese) }) { ChevronIcon() }
        ProfileRow(stringResource(R.string.profile_privacy_policy), { ExternalLinks.openPrivacyPolicy(context, isChinese) }) {
            ChevronIcon()
        }

        ProfileSection(stringResource(R.string.profile_section_account))
        ProfileRow(stringResource(R.string.profile_sign_out), { dialog = ProfileDialog.SIGN_OUT }) { ChevronIcon() }
        ProfileRow(stringResource(R.string.profile_delete_account), { dialog = ProfileDialog.DELETE }) { ChevronIcon() }
    }

    // At most one of these dialogs is composed at a time, because the dialog variable holds a
    // single value.
    when (dialog) {
        ProfileDialog.NAME -> {
            // Remembered inside this branch, so the draft is discarded when the dialog closes and
            // starts again from the current name when it reopens.
            var draft by remember { mutableStateOf(username.value.orEmpty()) }
            ProfileAlert(
                title = stringResource(R.string.profile_edit_username),
                confirm = stringResource(R.string.confirm),
                onConfirm = {
                    val newName = draft.trim()
                    if (newName.isNotEmpty()) {
                        // The shown name changes before the save finishes; a draft that is blank
                        // after trimming changes nothing but still closes the dialog, e.g. "  Kim
                        // " saves "Kim".
                        username.value = newName
                        scope.launch { saveUsername(context, newName) }
                    }
                    dialog = null
                },
                onDismiss = { dialog = null },
            ) {
                OutlinedTextField(
                    draft,
                    { draft = it },
                    label = { Text(stringResource(R.string.profile_username_label)) },
                    singleLine = true,
                )
            }
        }
        // The dialog stays open after a pick (closeOnChoice false), so the hint can change to the
        // controller's latest issue, such as LOCKED or FAILED.
        ProfileDialog.ICON -> {
            // The unlock policy is rebuilt from the observed names on each recomposition, so newly
            // observed species can unlock options while the dialog is open.
            val policy = AppIconUnlockPolicy(observedNames)
            ChoiceDialog(
                title = stringResource(R.string.profile_app_icon),
                hint = stringResource(iconIssue.hintRes()),
                choices = AppIconOption.entries.map { option ->
                    Choice(
                        label = stringResource(option.labelRes),
                        selected = option == currentIcon.value,
                        enabled = policy.isUnlocked(option),
                    ) { iconController.select(option, policy) }
                },
                onDismiss = { dialog = null },
                closeOnChoice = false,
            )
        }
        ProfileDialog.LANGUAGE -> {
            // The empty tag is the follow-system entry; "zh" and "en" give fixed app languages.
            val options = listOf(
                LanguageOption("", stringResource(R.string.profile_language_follow_system)),
                LanguageOption("zh", currentLanguageLabel(isChinese = true)),
                LanguageOption("en", currentLanguageLabel(isChinese = false)),
            )
            // The empty tag stands for no language of the app's own, which follows the system.
            val appLanguage = AppCompatDelegate.getApplicationLocales()[0]?.language.orEmpty()
            // A locale such as zh-CN yields "zh" and marks the Chinese entry; an empty locale list
            // gives null, then "", which marks the follow-system entry.
            ChoiceDialog(
                title = stringResource(R.string.profile_language),
                choices = options.map { option ->
                    Choice(option.displayName, option.tag == appLanguage) {
                        // Only the app language is changed here, and the dialog then closes
                        // through ChoiceDialog's default closeOnChoice.
                        LocaleHelper.setLanguage(option.tag)
                    }
                },
                onDismiss = { dialog = null },
            )
        }
        // The region list is followed by a clear entry, which is never marked as selected.
        ProfileDialog.REGION -> ChoiceDialog(
            title = stringResource(R.string.profile_birding_region),
            hint = stringResource(R.string.profile_birding_region_hint),
            choices = regions.map { region ->
                Choice(region.label(isChinese), region.areaCode == regionCode) {
                    // The preference is written first, then the local code, so the row label
                    // updates during the same recomposition.
                    app.birdingRegionPreference.setSelectedRegionCode(region.areaCode)
                    regionCode = region.areaCode
                }
            } + Choice(stringResource(R.string.profile_region_clear), false) {
                app.birdingRegionPreference.clear()
                // Null makes the row show the "not set" text.
                regionCode = null
            },
            onDismiss = { dialog = null },
        )
        // The choice only writes the store; the checkmark and the row label follow once the
        // store's mode flow sends the new value.
        ProfileDialog.MODE -> ChoiceDialog(
            title = stringResource(R.string.profile_recognition_mode),
            choices = RecognitionMode.entries.map { mode ->
                Choice(stringResource(mode.labelRes()), mode == recognitionMode) { app.recognitionModeStore.setMode(mode) }
            },
            onDismiss = { dialog = null },
        )
        // The dialog is cleared before onSignOut, so nothing is left open if the screen stays
        // composed.
        ProfileDialog.SIGN_OUT -> ProfileAlert(
            title = stringResource(R.string.profile_sign_out_confirmation_title),
            message = stringResource(R.string.profile_sign_out_confirmation_message),
            confirm = stringResource(R.string.profile_sign_out),
            onConfirm = {
                dialog = null
                onSignOut()
            },
            onDismiss = { dialog = null },
        )
        // Confirming only starts the deletion; the progress and failure dialogs below follow
        // deletionState, and DELETED leads to onSignOut through the effect above.
        ProfileDialog.DELETE -> ProfileAlert(
            title = stringResource(R.string.profile_delete_account_title),
            message = stringResource(R.string.profile_delete_account_message),
            confirm = stringResource(R.string.profile_delete_account_confirm),
            onConfirm = {
                dialog = null
                deletionViewModel.deleteAccount()
            },
            onDismiss = { dialog = null },
        )
        null -> Unit
    }

    // These alerts are separate from the dialog variable, so they can show on top of any picker.
    when (deletionState) {
        // No buttons and a no-op dismiss, so the user can't close this alert while deletion runs.
        AccountDeletionState.DELETING -> ProfileAlert(
            title = stringResource(R.string.profile_delete_account_deleting),
            message = stringResource(R.string.profile_delete_account_wait),
            onDismiss = {},
        )
        // The Done button and any dismissal both call dismissFailureAction's result.
        AccountDeletionState.FAILED -> DoneAlert(
            stringResource(R.string.profile_delete_account_failed_title),
            stringResource(R.string.profile_delete_account_failed_message),
            dismissFailureAction(deletionViewModel),
        )
        else -> Unit
    }

    // Closing the sheet only clears the flag; the sheet reads its own update state.
    if (showUpdateSheet) AppUpdateSheet(onDismiss = { showUpdateSheet = false })

    // Closing the sheet by any route cancels the export job and clears the state, which removes
    // the sheet.
    backupExportState.value?.let { exportState ->
        val closeExport = {
            backupExportJob.value?.cancel()
            backupExportState.value = null
        }
        ModalBottomSheet(onDismissRequest = closeExport, containerColor = BirdyColors.background) {
            // Retry starts a fresh export the same way the row does.
            DiaryBackupExportSheet(
                state = exportState,
                onChooseLocation = {
                    (exportState as? DiaryBackupExportUiState.Ready)?.let { ready ->
                        backupExportState.value = DiaryBackupExportUiState.Saving(ready.archive)
                        // The state switches to Saving before the picker opens, so the save
                        // callback finds Saving; the archive's file name is offered as the
                        // suggested document name.
                        saveLauncher.launch(ready.archive.file.name)
                    }
                },
                onCancel = closeExport,
                onRetry = startExport,
            )
        }
    }

    // onCancel clears every piece of restore state and discards a prepared restore that was never
    // started.
    RestoreDialogs(
        restoreState = restoreState.value,
        restoring = restoreJob.value != null,
        inspectionError = restoreInspectionError.value,
        onCancel = {
            restoreJob.value?.cancel()
            preparedRestore.value?.let(backupService::discardPreparedRestore)
            preparedRestore.value = null
            restoreState.value = null
            restoreInspectionError.value = null
        },
        onRestore = {
            preparedRestore.value?.let { prepared ->
                preparedRestore.value = null
                // preparedRestore is cleared before the job starts, so a later Cancel doesn't
                // discard an archive the restore is using, and a second tap finds null and does
                // nothing.
                restoreJob.value = scope.launch {
                    // The screen's view model is passed to the restore together with the state and
                    // the job handle.
                    restorePreparedDiary(backupService, prepared, viewModel, restoreState, restoreJob)
                }
            }
        },
    )
}

/** The dialogs of the restore flow, one per [DiaryBackupRestoreUiState]. */
@Composable
private fun RestoreDialogs(
    restoreState: DiaryBackupRestoreUiState?,
    restoring: Boolean,
    inspectionError: String?,
    onCancel: () -> Unit,
    onRestore: () -> Unit,
) {
    // The error alert doesn't depend on restoreState, so it can show together with a state dialog;
    // Done runs the full cancel.
    if (inspectionError != null) {
        DoneAlert(stringResource(R.string.backup_invalid_archive), inspectionError, onCancel)
    }
    // Each state gets its own alert; in most of them a back press or outside tap is a no-op, so
    // only the alert's buttons can close it.
    when (restoreState) {
        is DiaryBackupRestoreUiState.Preparing -> ProfileAlert(
            title = stringResource(R.string.backup_restore_preparing_title),
            message = restoreState.progress.text(),
            onDismiss = {},
            dismiss = stringResource(R.string.cancel),
            onDismissButton = onCancel,
        ) { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        // Review stays on screen until the first restore progress replaces it.
        is DiaryBackupRestoreUiState.Review -> if (restoring) {
            // After the user confirms, Review stays the state until progress comes in, and this
            // alert without buttons hides the confirm and cancel buttons so they can't be tapped
            // twice.
            ProfileAlert(
                stringResource(R.string.backup_restore_in_progress_title),
                stringResource(R.string.backup_restore_in_progress),
                onDismiss = {},
            )
        } else {
            // Review shows the record and media counts from the inspected summary; a tap outside
            // cancels just as the Cancel button does.
            ProfileAlert(
                title = stringResource(R.string.backup_restore_review_title),
                message = stringResource(
                    R.string.backup_restore_review,
                    restoreState.summary.recordCount,
                    restoreState.summary.mediaCount,
                ),
                confirm = stringResource(R.string.backup_restore_action),
                onConfirm = onRestore,
                onDismiss = onCancel,
                dismiss = stringResource(R.string.cancel),
                onDismissButton = onCancel,
            )
        }
        is DiaryBackupRestoreUiState.Restoring -> ProfileAlert(
            title = stringResource(R.string.backup_restore_in_progress_title),
            message = restoreState.progress.text() + "\n" + stringResource(R.string.backup_restore_keep_open),
            onDismiss = {},
        ) { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        is DiaryBackupRestoreUiState.Restored -> DoneAlert(
            stringResource(R.string.backup_restore_complete_title),
            stringResource(R.string.backup_restore_complete, restoreState.summary.recordCount, restoreState.summary.mediaCount),
            onCancel,
        )
        // Failed is matched by equality rather than with is, unlike the states that carry data.
        DiaryBackupRestoreUiState.Failed -> DoneAlert(
            stringResource(R.string.backup_restore_failed_title),
            stringResource(R.string.backup_restore_failed),
            onCancel,
        )
        // With no restore state, only the inspection error above can show.
        null -> Unit
    }
}

/**
 * Gives one progress line per phase; the when has no else, so a new phase must be added here. A
 * missing total shows as 0, e.g. 1024 done with an unknown total formats as 1024 and 0.
 */
@Composable
private fun DiaryBackupRestoreProgress.text(): String = when (phase) {
    // Copying and committing show fixed text without byte counts.
    DiaryBackupRestorePhase.COPYING -> stringResource(R.string.backup_restore_copying)
    DiaryBackupRestorePhase.VALIDATING ->
        stringResource(R.string.backup_restore_validating_progress, completedBytes, totalBytes ?: 0L)
    DiaryBackupRestorePhase.EXTRACTING ->
        stringResource(R.string.backup_restore_extracting_progress, completedBytes, totalBytes ?: 0L)
    DiaryBackupRestorePhase.COMMITTING -> stringResource(R.string.backup_restore_committing)
}

/** English names show the sub-area (the province) when there is one, else the area. */
private fun BirdingRegion.label(isChinese: Boolean): String =
    if (isChinese) chineseName else subAreaName.ifBlank { areaName }

/**
 * Only STANDARD gets the standard label; every other mode shows the advanced label.
 */
private fun RecognitionMode.labelRes(): Int =
    if (this == RecognitionMode.STANDARD) R.string.recognition_standard else R.string.recognition_advanced

/** A failed switch says so; otherwise the picker explains the icons and their lock. */
private fun AppIconControllerIssue?.hintRes(): Int = when (this) {
    AppIconControllerIssue.FAILED -> R.string.app_icon_change_failed
    AppIconControllerIssue.LOCKED -> R.string.app_icon_locked_hint
    // Null means the controller reports no issue, so the general picker hint is shown.
    null -> R.string.app_icon_picker_hint
}

/**
 * Section header; its 24 dp top padding separates one group of rows from the one above it.
 */
@Composable
private fun ProfileSection(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 24.dp, bottom = 4.dp),
        style = BirdyType.sansMeta,
        color = BirdyColors.metadataText,
    )
}

/** A tappable settings row: the title on the left, the row's own trailing content on the right. */
@Composable
private fun ProfileRow(title: String, onClick: () -> Unit, trailing: @Composable RowScope.() -> Unit) {
    // clickable comes before the padding, so the tap area and ripple include the vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes the free width and pushes the trailing content to the row's
        // end.
        Text(title, modifier = Modifier.weight(1f), style = BirdyType.bodyFont, color = BirdyColors.primaryText)
        trailing()
    }
}

/** One line of a picker; a choice that isn't [enabled] is greyed but still answers, e.g. a locked icon. */
private class Choice(val label: String, val selected: Boolean, val enabled: Boolean = true, val onPick: () -> Unit)

/**
 * Picker dialog whose Cancel button and outside tap both call onDismiss.
 */
@Composable
private fun ChoiceDialog(
    title: String,
    choices: List<Choice>,
    onDismiss: () -> Unit,
    hint: String? = null,
    closeOnChoice: Boolean = true,
) {
    ProfileAlert(
        title = title,
        message = hint,
        onDismiss = onDismiss,
        dismiss = stringResource(R.string.cancel),
        onDismissButton = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A selected choice gets a "✓ " prefix; a choice that is not enabled is only drawn in
            // secondary color and can still be tapped.
            choices.forEach { choice ->
                Text(
                    (if (choice.selected) "✓ " else "") + choice.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // onPick runs before onDismiss, so the choice's change happens before
                            // the dialog closes.
                            choice.onPick()
                            if (closeOnChoice) onDismiss()
                        }
                        .padding(vertical = 10.dp),
                    style = BirdyType.bodyFont,
                    color = if (choice.enabled) BirdyColors.primaryText else BirdyColors.secondaryText,
                )
            }
        }
    }
}

/** A result to acknowledge: one Done button, which dismissing the dialog also presses. */
@Composable
private fun DoneAlert(title: String, message: String, onDone: () -> Unit) {
    // Dismissing and confirming call the same callback, so back or an outside tap counts as Done.
    ProfileAlert(title, message, onDismiss = onDone, confirm = stringResource(R.string.done), onConfirm = onDone)
}

/** An AlertDialog whose buttons appear only when given. */
@Composable
private fun ProfileAlert(
    title: String,
    message: String? = null,
    onDismiss: () -> Unit,
    confirm: String? = null,
    onConfirm: () -> Unit = {},
    dismiss: String? = null,
    onDismissButton: () -> Unit = {},
    content: (@Composable () -> Unit)? = null,
) {
    // The dialog always has a confirm slot, but it stays empty when confirm is null; a null
    // dismiss passes null, so no dismiss button appears at all.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The message comes before the extra content; with neither one, the text area is
                // an empty column.
                message?.let { Text(it) }
                content?.invoke()
            }
        },
        confirmButton = { confirm?.let { TextButton(onClick = onConfirm) { Text(it) } } },
        dismissButton = dismiss?.let { { TextButton(onClick = onDismissButton) { Text(it) } } },
    )
}
