/*
 * Keeps the app's self-update state: it restores saved update data, asks a remote API for a newer
 * release, downloads that release's package and hands a verified package to an installer. Each
 * public entry point runs initialize first, which loads the saved record once and reconciles it
 * with the running build and any leftover download. Changes go to the in-memory saved record, are
 * written back through persist and are published as whole snapshots on the state flow. Separate
 * mutexes serialize initialization, checks and saves, while the download runs as one tracked job
 * that discardDownload cancels and joins before resetting anything.
 */
package com.draritro.birdy.service.update

import android.content.Context
import com.draritro.birdy.BirdyApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The values build, sdk and applicationId go into every parse of a response; supported set to
 * false stops checks and downloads, and clock gives the millisecond time used for the one-day
 * check cache.
 */
class AppUpdateRepository(
    private val api: AppUpdateApi,
    internal val downloads: UpdateDownloadEngine,
    private val persistence: UpdatePersistence,
    private val scope: CoroutineScope,
    val version: String,
    private val build: Long,
    private val sdk: Int,
    private val applicationId: String,
    val supported: Boolean = true,
    private val clock: () -> Long = WallClock,
) {
    /**
     * Only mutate writes this flow, so collectors always receive complete snapshots.
     */
    private val mutableState = MutableStateFlow(AppUpdateState())
    val state: StateFlow<AppUpdateState> = mutableState.asStateFlow()
    /**
     * initMutex guards the one-time load, checkMutex keeps refreshes from overlapping, and
     * persistMutex keeps saves from interleaving.
     */
    private val initMutex = Mutex()
    private val checkMutex = Mutex()
    private val persistMutex = Mutex()
    private var initialized = false
    /**
     * In-memory copy of the persisted record; code that changes it calls persist afterwards.
     */
    internal var saved = UpdateSavedState()
    /**
     * downloadJob is the coroutine running or resuming a download; downloadRelease is the release
     * whose package is enqueued or on disk.
     */
    private var downloadJob: Job? = null
    private var downloadRelease: AppRelease? = null

    private fun mutate(block: (AppUpdateState) -> AppUpdateState) {
        mutableState.value = block(mutableState.value)
    }

    private fun parse(raw: String): UpdateResponse =
        AppUpdateJson.parse(raw, build, sdk, applicationId)

    /**
     * False for a null response or a missing release; otherwise shouldNotifyUpdate compares the
     * running version with the offered one.
     */
    private fun hasNotice(response: UpdateResponse?) =
        response?.release?.let { shouldNotifyUpdate(version, it.version) } == true

    /**
     * Once markSeen adds a release id to saved.seen, that release no longer counts as unread.
     */
    private fun isUnread(response: UpdateResponse?) =
        hasNotice(response) && response?.release?.releaseId !in saved.seen

    internal suspend fun persist() {
        persistMutex.withLock {
            persistence.save(saved)
        }
    }

    /**
     * The return inside withLock leaves initialize and releases the lock, so later calls cost only
     * the lock.
     */
    suspend fun initialize(): Unit = initMutex.withLock {
        if (initialized) return
        saved = persistence.load()
        // A build that differs from the recorded installedBuild, or unsupported updates, drops any
        // leftover download and resets the record, keeping only the seen ids and the current
        // build.
        if (!supported || saved.installedBuild != build) {
            if (saved.downloadId >= 0) downloads.cancel(saved.downloadId)
            downloads.clear()
            saved = UpdateSavedState(installedBuild = build, seen = saved.seen)
            persist()
        }
        // A stored response that no longer parses is treated as absent instead of failing startup.
        val response = saved.response?.let { runCatching { parse(it) }.getOrNull() }
        downloadRelease = saved.downloadRelease?.let { runCatching { parse(it).release }.getOrNull() }
        // A stored download release that cannot be parsed leaves nothing to verify against, so its
        // download and files are discarded.
        if (saved.downloadRelease != null && downloadRelease == null) {
            if (saved.downloadId >= 0) downloads.cancel(saved.downloadId)
            downloads.clear()
            saved = saved.copy(downloadRelease = null, downloadId = -1L)
            persist()
        }
        mutate {
            it.copy(
                loaded = true,
                response = response,
                hasVersionNotice = hasNotice(response),
                unread = isUnread(response)
            )
        }
        initialized = true
        val release = downloadRelease
        when {
            // With a recorded download id, the download was still enqueued and monitoring resumes
            // from 0 bytes; without one, the package finished earlier and verifyReady decides
            // between READY and FAILED; with no release, the default download state stays.
            release != null && saved.downloadId >= 0 -> {
                mutate { it.copy(download = UpdateDownload(DownloadPhase.DOWNLOADING, 0, release.apk.sizeBytes)) }
                downloadJob = scope.launch {
                    monitorDownload(release)
                }
            }
            release != null -> runCatching { downloads.verifyReady(release) }.let { verified ->
                mutate {
                    it.copy(
                        download = UpdateDownload(
                            if (verified.isSuccess) DownloadPhase.READY else DownloadPhase.FAILED,
                            0,
                            release.apk.sizeBytes
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns true when a cached or fresh response is in place, and false when updates are
     * unsupported or the fetch fails.
     */
    suspend fun refresh(locale: String, force: Boolean = false): Boolean = checkMutex.withLock {
        initialize()
        if (!supported) return false
        val checkedAt = clock()
        // Example: saved.checkedAt 1_000_000 and now 50_000_000 differ by 49_000_000, under one
        // day of 86_400_000 ms, so no fetch happens; a negative difference from a clock set back,
        // or a new locale, forces one.
        if (
            !force &&
            saved.response != null &&
            saved.locale == locale &&
            checkedAt - saved.checkedAt in 0 until 86_400_000L
        ) return true
        mutate { it.copy(checking = true, checkFailed = false) }
        return try {
            val response = api.fetch(locale)
            // Fails the check when the response would not survive being stored and read back
            parse(AppUpdateJson.encode(response))
            // A download whose artifact no longer matches the offered release is discarded, and
            // releaseWithdrawn tells the UI why.
            val released = downloadRelease?.takeIf { !it.sameArtifact(response.release) }
            if (released != null) discardDownload()
            saved = saved.copy(
                response = AppUpdateJson.encode(response),
                locale = locale,
                checkedAt = clock()
            )
            persist()
            mutate {
                it.copy(
                    response = response,
                    hasVersionNotice = hasNotice(response),
                    unread = isUnread(response),
                    releaseWithdrawn = released != null
                )
            }
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            mutate { it.copy(checkFailed = true) }
            false
        } finally {
            // Runs after success, failure and cancellation; the cached early return never set
            // checking.
            mutate { it.copy(checking = false) }
        }
    }

    /**
     * Fire-and-forget form of refresh; the returned Job lets callers wait or cancel.
     */
    fun check(locale: String, force: Boolean = false) = scope.launch { refresh(locale, force) }

    fun markSeen(releaseId: String) = scope.launch {
        initialize()
        val release = state.value.release
        // An id that is not the release currently shown is ignored, so a stale notice cannot mark
        // another release as seen.
        if (release?.releaseId != releaseId) return@launch
        saved = saved.copy(seen = saved.seen + releaseId)
        persist()
        mutate { it.copy(unread = false) }
    }

    fun download() {
        // No new download starts while one is active or while an install is being prepared.
        if (!supported || downloadJob?.isActive == true || state.value.preparingInstall) return
        downloadJob = scope.launch {
            initialize()
            val release = state.value.release ?: return@launch
            try {
                // Any earlier download is cancelled and its files cleared first, so only one
                // package exists at a time.
                if (saved.downloadId >= 0) downloads.cancel(saved.downloadId)
                downloads.clear()
                downloadRelease = release
                mutate {
                    it.copy(
                        download = UpdateDownload(DownloadPhase.DOWNLOADING, 0, release.apk.sizeBytes),
                        installFailed = false,
                        releaseWithdrawn = false
                    )
                }
                // The enqueue call is shielded from cancellation so it always runs to completion. A
                // cancel that arrives meanwhile takes effect at the next line, before monitoring
                // begins.
                val id = withContext(NonCancellable) { downloadAndRecord(release) }
                currentCoroutineContext().ensureActive()
                monitor(id, release)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Keeps the byte counts already shown and only switches the phase.
                mutate { it.copy(download = it.download.copy(phase = DownloadPhase.FAILED)) }
            }
        }
    }

    /**
     * Polls progress once per second and publishes each result; VERIFYING finishes the download
     * and marks it READY, FAILED tries verification before giving up, and other phases wait 1000
     * ms.
     */
    internal suspend fun monitor(downloadId: Long, release: AppRelease) {
        try {
            while (true) {
                val progress = downloads.progress(downloadId, release)
                mutate { it.copy(download = progress) }
                when (progress.phase) {
                    DownloadPhase.VERIFYING -> {
                        downloads.finish(downloadId, release)
                        break
                    }
                    DownloadPhase.FAILED -> {
                        // A reported failure still counts as done when the file verifies
                        try {
                            downloads.verifyReady(release)
                            downloads.cancel(downloadId)
                            // Clearing the id records that no enqueued download needs resuming, so
                            // the next initialize verifies the file instead.
                            saved = saved.copy(downloadId = -1L)
                            persist()
                            mutate {
                                it.copy(
                                    download = UpdateDownload(
                                        DownloadPhase.READY,
                                        release.apk.sizeBytes,
                                        release.apk.sizeBytes
                                    )
                                )
                            }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (e: Exception) {
                            // The failed progress stays in the state
                        }
                        return
                    }
                    else -> delay(1000L)
                }
            }
            saved = saved.copy(downloadId = -1L)
            persist()
            mutate {
                it.copy(
                    download = UpdateDownload(
                        DownloadPhase.READY,
                        release.apk.sizeBytes,
                        release.apk.sizeBytes
                    )
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // An exception from progress or finish marks the download FAILED while keeping its
            // byte counts.
            mutate { it.copy(download = it.download.copy(phase = DownloadPhase.FAILED)) }
        }
    }

    fun cancelDownload() = scope.launch {
        initialize()
        discardDownload()
    }

    /**
     * The job is cancelled and joined first so it cannot write saved or state after the reset that
     * follows.
     */
    private suspend fun discardDownload() {
        downloadJob?.cancelAndJoin()
        downloadJob = null
        if (saved.downloadId >= 0) downloads.cancel(saved.downloadId)
        downloads.clear()
        downloadRelease = null
        saved = saved.copy(downloadRelease = null, downloadId = -1L)
        persist()
        mutate { it.copy(download = UpdateDownload()) }
    }

    /**
     * Returns the release only when the download is READY, a forced refresh succeeds, the offered
     * artifact is unchanged and the file verifies; otherwise null. preparingInstall blocks reentry
     * and also blocks download meanwhile.
     */
    suspend fun prepareInstall(locale: String): AppRelease? {
        if (state.value.preparingInstall) return null
        if (state.value.download.phase != DownloadPhase.READY) return null
        val downloaded = downloadRelease ?: return null
        mutate { it.copy(preparingInstall = true, installFailed = false) }
        return try {
            // A failed refresh or a changed artifact returns null without setting installFailed;
            // only exceptions set it.
            if (!refresh(locale, force = true)) return null
            if (!downloaded.sameArtifact(state.value.release)) return null
            downloads.verifyReady(downloaded)
            downloaded
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            mutate {
                it.copy(
                    download = it.download.copy(phase = DownloadPhase.FAILED),
                    installFailed = true
                )
            }
            null
        } finally {
            // Also runs after the early returns inside try, so the flag never stays set.
            mutate { it.copy(preparingInstall = false) }
        }
    }

    /**
     * Lets callers report an installer that could not be started.
     */
    fun installationUnavailable() {
        mutate { it.copy(installFailed = true) }
    }

    suspend fun requestInstallLaunch(
        locale: String?,
        installPackage: ((AppRelease) -> Unit)?,
        context: Context,
    ) {
        initialize()
        // Stops quietly when prepareInstall gives no release.
        val release = prepareInstall(locale!!) ?: return
        try {
            // Use the caller's installer when given, otherwise launch the system install intent
            if (installPackage != null) {
                installPackage(release)
            } else {
                context.startActivity(
                    BirdyApp.instance.updateDownloads.installIntent(release)
                )
            }
        } catch (_: Exception) {
            // Any exception from the given installer or from startActivity becomes installFailed
            // instead of propagating.
            installationUnavailable()
        }
    }
}
