/*
 * Shows an in-app update bottom sheet and a small profile badge. AppUpdateSheet connects a
 * repository's state flow, the install-permission state and the screen lifecycle to the stateless
 * AppUpdateSheetContent, which draws release details, status messages, download progress and one
 * primary button. Button callbacks go back into the repository (download, cancel) or into an
 * install path that first asks permissionState whether installs are allowed, possibly showing a
 * rationale dialog that opens the system settings screen for installing unknown apps. A return
 * from settings, through the activity result, an injected callback or ON_RESUME, asks
 * permissionState again and can resume the install, and a download started here sets a saved flag
 * so installing begins once the download is READY and the screen is resumed.
 */
package com.draritro.birdy.ui.profile

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.service.update.AppRelease
import com.draritro.birdy.service.update.AppUpdateRepository
import com.draritro.birdy.service.update.AppUpdateState
import com.draritro.birdy.service.update.DownloadPhase
import com.draritro.birdy.service.update.UpdateStatus
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.util.LocaleHelper
import kotlinx.coroutines.launch

/**
 * Each nullable parameter has a fallback: without canInstall,
 * PackageManager.canRequestPackageInstalls is used; without launchPermissionSettings, the
 * activity-result launcher below opens settings; onInstall is passed on unchanged to
 * repository.requestInstallLaunch.
 */
@Composable
fun AppUpdateSheet(
    onDismiss: () -> Unit,
    repository: AppUpdateRepository = BirdyApp.instance.appUpdates,
    canInstall: (() -> Boolean)? = null,
    onInstall: ((AppRelease) -> Unit)? = null,
    launchPermissionSettings: ((() -> Unit) -> Unit)? = null
) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting the repository state while the lifecycle is
    // below STARTED and resumes afterwards.
    val state by repository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The language tag is read on every recomposition and keys both the refresh effect and
    // installUpdate, so changing the app language refetches and rebuilds the install lambda.
    val locale = LocaleHelper.currentLocale.toLanguageTag()
    // Kept with rememberSaveable so a pending "install when downloaded" request survives
    // configuration changes and state restoration.
    var installAfterDownload by rememberSaveable { mutableStateOf(false) }
    val permissionState = rememberSaveable(saver = UpdateInstallPermissionState.Saver) {
        UpdateInstallPermissionState()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collected as state so the auto-install LaunchedEffect below reruns whenever the lifecycle
    // state changes, not only when the download phase does.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // The install coroutine runs in the composition scope, so it is cancelled if the sheet leaves
    // composition; the trailing Unit makes the lambda () -> Unit instead of returning the Job.
    val installUpdate = remember(scope, repository, locale, onInstall, context) {
        {
            scope.launch { repository.requestInstallLaunch(locale, onInstall, context) }
            Unit
        }
    }
    // Long-lived callbacks (the lifecycle observer, the launcher result, the injected settings
    // callback) read these holders, so they always call the latest lambda rather than the one from
    // first composition.
    val updatedInstall = rememberUpdatedState(installUpdate)
    val canInstallPackage = canInstall ?: remember(context) {
        { context.packageManager.canRequestPackageInstalls() }
    }
    val updatedCanInstall = rememberUpdatedState(canInstallPackage)
    // The activity result itself is ignored; the current permission is queried again and
    // permissionState decides whether this return should lead to an install.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (permissionState.returnedFromSettings(updatedCanInstall.value())) updatedInstall.value()
    }
    // ON_RESUME runs the same check as the launcher result, so coming back to the screen after a
    // settings trip can also finish a pending install; the Boolean from returnedFromSettings is
    // the only gate.
    DisposableEffect(lifecycleOwner, permissionState, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (
                event == Lifecycle.Event.ON_RESUME &&
                permissionState.returnedFromSettings(updatedCanInstall.value())
            ) {
                updatedInstall.value()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when any key changes, keeps a replaced or finished
        // observer from installing later.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // install asks permissionState.request with the current permission and installs at once only
    // when it returns true; otherwise nothing launches here and the flow continues through
    // permissionState, such as showRationale read below.
    val install = remember(permissionState, updatedCanInstall, installUpdate) {
        {
            if (permissionState.request(updatedCanInstall.value())) installUpdate()
            Unit
        }
    }
    // Runs on first composition and again whenever the locale tag changes.
    LaunchedEffect(locale) { repository.refresh(locale, true) }
    // Keyed on releaseId, so each distinct release is marked once while the sheet stays composed;
    // a null release does nothing.
    LaunchedEffect(state.release?.releaseId) {
        state.release?.let { repository.markSeen(it.releaseId) }
    }
    // Starts a requested install once the download is ready and the screen is resumed.
    LaunchedEffect(state.download.phase, lifecycleState) {
        // Dropping the flag on failure or a missing release stops a later READY, reached without a
        // fresh tap on download, from installing on its own.
        if (state.download.phase == DownloadPhase.FAILED || state.release == null) {
            installAfterDownload = false
        }
        if (
            installAfterDownload &&
            state.download.phase == DownloadPhase.READY &&
            lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            // Cleared before install() so a rerun of this effect, e.g. RESUMED to STARTED and back
            // while still READY, does not start a second install.
            installAfterDownload = false
            install()
        }
    }
    // onDownload sets the flag before starting the download so the READY phase it leads to
    // triggers the effect above; onCancel clears it.
    AppUpdateSheetContent(
        state = state,
        version = repository.version,
        supported = repository.supported,
        permissionDenied = permissionState.denied,
        onDismiss = onDismiss,
        onDownload = {
            installAfterDownload = true
            repository.download()
        },
        onCancel = {
            installAfterDownload = false
            repository.cancelDownload()
        },
        onInstall = install
    )

    // The rationale dialog is composed only while permissionState.showRationale is true.
    if (permissionState.showRationale) {
        val openSettings = remember(
            permissionState,
            launchPermissionSettings,
            updatedCanInstall,
            updatedInstall,
            permissionLauncher,
            context
        ) {
            {
                // openSettings is recorded before launching, so the later returnedFromSettings
                // check knows a settings trip was started; any exception from launching, such as
                // no activity handling the intent, is reported through settingsFailed.
                permissionState.openSettings()
                try {
                    if (launchPermissionSettings != null) {
                        // An injected launcher gets a completion callback that runs the same
                        // permission check and install as the built-in launcher result.
                        launchPermissionSettings {
                            if (permissionState.returnedFromSettings(updatedCanInstall.value())) {
                                updatedInstall.value()
                            }
                        }
                    } else {
                        // The package: data URI points the settings screen at this app's own
                        // unknown-sources toggle.
                        permissionLauncher.launch(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                    }
                } catch (e: Exception) {
                    permissionState.settingsFailed()
                }
                Unit
            }
        }
        // Tapping outside and pressing the "later" button both go through dismissRationale.
        AlertDialog(
            onDismissRequest = permissionState::dismissRationale,
            title = { Text(stringResource(R.string.update_permission_title)) },
            text = { Text(stringResource(R.string.update_permission_body)) },
            confirmButton = {
                TextButton(onClick = openSettings) {
                    Text(stringResource(R.string.update_open_settings))
                }
            },
            dismissButton = {
                TextButton(onClick = permissionState::dismissRationale) {
                    Text(stringResource(R.string.think_later))
                }
            }
        )
    }
}

/**
 * Holds no state of its own beyond scroll and sheet state: everything shown comes from state and
 * the flags, and every action goes out through the callbacks, with test tags on the key nodes.
 */
@Composable
fun AppUpdateSheetContent(
    state: AppUpdateState,
    version: String,
    supported: Boolean = true,
    permissionDenied: Boolean = false,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = BirdyColors.background
    ) {
        val context = LocalContext.current
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("app-update-sheet")
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    stringResource(R.string.update_title),
                    style = MaterialTheme.typography.titleLarge
                )
                TextButton(onClick = onDismiss, modifier = Modifier.testTag("app-update-close")) {
                    Text(stringResource(R.string.cancel))
                }
            }
            // weight(1f, fill = false) lets this scrolling body shrink when notes are long, so the
            // primary button below stays on screen, without stretching it when content is short.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(scrollState)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    stringResource(R.string.update_current_version, version),
                    color = BirdyColors.secondaryText
                )
                state.release?.let { release ->
                    Text(
                        stringResource(R.string.update_new_version, release.version),
                        style = MaterialTheme.typography.titleLarge
                    )
                    // For an ISO-8601 timestamp the first ten characters are the year-month-day
                    // part; a shorter string is shown whole.
                    Text(
                        release.publishedAt.take(10),
                        style = MaterialTheme.typography.bodySmall,
                        color = BirdyColors.secondaryText
                    )
                    // Notes are numbered from 1 in list order.
                    release.notes.forEachIndexed { index, note ->
                        Row(
                            modifier = Modifier.testTag("app-update-note-$index"),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                "${index + 1}.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = BirdyColors.secondaryText
                            )
                            // When title and description match after trimming, only the
                            // description is shown so the same text does not appear twice;
                            // otherwise both are combined through the format string.
                            Text(
                                if (note.title.trim() == note.description.trim()) {
                                    note.description
                                } else {
                                    stringResource(
                                        R.string.update_note_text,
                                        note.title,
                                        note.description
                                    )
                                },
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // formatShortFileSize picks the unit and number format from the context's
                    // locale.
                    Text(
                        stringResource(
                            R.string.update_package_size,
                            Formatter.formatShortFileSize(context, release.apk.sizeBytes)
                        ),
                        color = BirdyColors.secondaryText
                    )
                }
                // Only one of these lines is shown, in this order of precedence: unsupported
                // first, then CURRENT only when the last check did not fail, so a stale CURRENT is
                // not shown next to the failure text; INCOMPATIBLE is shown even after a failed
                // check. The messages below are independent and can stack.
                if (!supported) {
                    Text(stringResource(R.string.update_official_only))
                } else if (state.response?.status == UpdateStatus.CURRENT && !state.checkFailed) {
                    Text(stringResource(R.string.update_latest))
                } else if (state.response?.status == UpdateStatus.INCOMPATIBLE) {
                    Text(stringResource(R.string.update_incompatible))
                }
                if (state.checkFailed) {
                    Text(
                        stringResource(R.string.update_check_failed),
                        modifier = Modifier.testTag("app-update-check-error")
                    )
                }
                if (state.installFailed) {
                    Text(stringResource(R.string.update_install_failed))
                }
                if (state.releaseWithdrawn) {
                    Text(stringResource(R.string.update_withdrawn))
                }
                if (permissionDenied) {
                    Text(stringResource(R.string.update_permission_denied))
                }
                // An indeterminate bar covers checking, install preparation and the time before
                // the first load.
                if (state.checking || state.preparingInstall || !state.loaded) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                when (state.download.phase) {
                    DownloadPhase.DOWNLOADING, DownloadPhase.PAUSED -> {
                        // Coercing total to at least 1 avoids dividing by zero when the size is
                        // unknown, and the clamp keeps the bar in range: 512 of 2048 bytes gives
                        // 0.25, and any bytes with total 0 give 1.
                        LinearProgressIndicator(
                            progress = {
                                (
                                    state.download.bytes.toFloat() /
                                        state.download.total.coerceAtLeast(1)
                                    ).coerceIn(0f, 1f)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("app-update-progress")
                        )
                        Text(
                            if (state.download.phase == DownloadPhase.PAUSED) {
                                stringResource(R.string.update_waiting_network)
                            } else {
                                // Unlike the bar, this percentage is not clamped; 1500 of 4000
                                // bytes shows 37, since toInt drops the fraction rather than
                                // rounding.
                                stringResource(
                                    R.string.update_download_progress,
                                    (
                                        state.download.bytes * 100 /
                                            state.download.total.coerceAtLeast(1)
                                        ).toInt()
                                )
                            }
                        )
                    }
                    DownloadPhase.VERIFYING -> {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(stringResource(R.string.update_verifying))
                    }
                    DownloadPhase.FAILED -> Text(stringResource(R.string.update_download_failed))
                    else -> Unit
                }
            }
            // The primary button appears only for a supported build with a known release.
            val release = state.release
            if (supported && release != null) {
                // These three phases count as in progress, so the button cancels during network
                // waits and verification as well as during the transfer.
                val inProgress = state.download.phase in setOf(
                    DownloadPhase.DOWNLOADING,
                    DownloadPhase.PAUSED,
                    DownloadPhase.VERIFYING
                )
                // The button's action follows the phase: cancel while in progress, install when
                // READY, and download for every other phase, including FAILED, so tapping after a
                // failure starts a new download. It is disabled while checking or preparing an
                // install.
                Button(
                    onClick = when {
                        inProgress -> onCancel
                        state.download.phase == DownloadPhase.READY -> onInstall
                        else -> onDownload
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 12.dp)
                        .testTag("app-update-primary"),
                    enabled = !state.preparingInstall && !state.checking,
                    colors = ButtonDefaults.buttonColors(containerColor = BirdyColors.accent)
                ) {
                    AppUpdateButtonLabel(inProgress, state)
                }
            }
        }
    }
}

/**
 * Shows a rounded error-coloured pill with the "new version" text when hasUpdate is true,
 * otherwise just the current version string in secondary text.
 */
@Composable
fun AppUpdateNotice(hasUpdate: Boolean, currentVersion: String) {
    if (hasUpdate) {
        Surface(
            modifier = Modifier.testTag("profile-update-notice"),
            shape = RoundedCornerShape(50),
            color = BirdyColors.error
        ) {
            Text(
                stringResource(R.string.profile_new_version_available),
                style = MaterialTheme.typography.labelMedium,
                color = BirdyColors.onAccent,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp)
            )
        }
    } else {
        Text(
            currentVersion,
            style = MaterialTheme.typography.labelMedium,
            color = BirdyColors.secondaryText
        )
    }
}
