/*
 * Drives the app's update repository through a release check, a download and the install handoff.
 * Robolectric's DownloadManager only records requests, so hostFinishes writes the bytes to the
 * request's destination and marks it successful. The repository stores its download id in the
 * app_updates preferences; the tests read that id to find the request. The repository then moves
 * the file to the installer's APK and checks it, so each test waits for a phase before it asserts.
 * The last test calls validateUpdateIdentity directly and varies one input at a time.
 */
package com.draritro.birdy.service.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.backend.waitOnMainLooper
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The update check against the stand-in (stubs/releases.json), then the download through
 * AndroidUpdateDownload. Robolectric's DownloadManager fetches nothing: [hostFinishes] does what
 * the system's would, placing the served package at the download's destination.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    /**
     * -1 until download() has saved an id, so a value >= 0 means a request was enqueued.
     */
    private fun savedDownloadId() = app.getSharedPreferences("app_updates", Context.MODE_PRIVATE).getLong("downloadId", -1)

    private fun hostFinishes(bytes: ByteArray) {
        // Without this wait getRequest would be asked for id -1 before the repository has enqueued
        // anything.
        waitOnMainLooper { savedDownloadId() >= 0 }
        // The shadow request exposes the destination the app chose and lets its byte count and
        // status be set directly.
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(savedDownloadId()))
        File(request.destination.path!!).writeBytes(bytes)
        request.bytesSoFar = bytes.size.toLong()
        // The status is set last, after the file and its size are in place.
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    /**
     * Runs verifyReady blocking and returns what it threw, or null if it passed; the messages
     * compared below are Kotlin's defaults for a null requireNotNull/checkNotNull and for a false
     * require.
     */
    private fun refusal(release: AppRelease) = runCatching { runBlocking { app.updateDownloads.verifyReady(release) } }.exceptionOrNull()

    private fun checked(updates: AppUpdateRepository): AppRelease {
        updates.check("en-US")
        // check runs asynchronously; the result is ready once the state has loaded and no check is
        // in flight, and release is then expected to be non-null.
        waitOnMainLooper { updates.state.value.loaded && !updates.state.value.checking }
        return updates.state.value.release!!
    }

    @Test
    fun checkReportsTheReleaseAndItsDownloadIsVerifiedUpToThePackageIdentity() {
        val updates = app.appUpdates
        val release = checked(updates)
        assertEquals("2.2.0", release.version)
        assertEquals(7L, release.build)
        // A newer release sets both the version notice and the unread flag.
        assertTrue(updates.state.value.hasVersionNotice && updates.state.value.unread)

        updates.download()
        val served = URL(release.apk.url).readBytes()
        hostFinishes(served)
        // The test waits for FAILED, not a ready phase, because the served file cannot pass the
        // package identity step.
        waitOnMainLooper { updates.state.value.download.phase == DownloadPhase.FAILED }

        // The finished package moved to the APK the installer gets, and its size and SHA-256 pass;
        // the stand-in's package is a text placeholder, so no package info (and no signer) can be read.
        val apk = File(app.getExternalFilesDir(null), "update-${release.releaseId}.apk")
        assertArrayEquals(served, apk.readBytes())
        assertEquals("Required value was null.", refusal(release)?.message)
        // Because verification fails, prepareInstall returns null instead of an install intent.
        assertNull(runBlocking { updates.prepareInstall("en-US") })
        // installIntent is still built for the downloaded file: it uses the app's own content
        // provider authority, the package-archive MIME type and a read grant.
        val install = app.updateDownloads.installIntent(release)
        assertEquals("com.draritro.birdy.updates", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the intent's URI through the content resolver returns the served bytes, so the
        // provider serves the moved APK.
        assertArrayEquals(served, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun downloadResumesAfterARestartAndAPackageWithAWrongDigestIsRefused() {
        // Built as BirdyApp builds it; each scope stands for one run of the process.
        fun repository(scope: CoroutineScope) = AppUpdateRepository(
            HttpAppUpdateApi("2.1.0", 6L, Build.VERSION.SDK_INT, app.packageName),
            app.updateDownloads,
            UpdatePreferences(app),
            scope,
            "2.1.0",
            6L,
            Build.VERSION.SDK_INT,
            app.packageName,
        )
        // Cancelling this scope after the id is saved ends the first run's coroutines, while the
        // system request stays pending.
        val firstRun = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val first = repository(firstRun)
        val release = checked(first)
        first.download()
        waitOnMainLooper { savedDownloadId() >= 0 }
        firstRun.cancel()

        val restarted = repository(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
        // Only initialize is called, not download(), and the restarted repository still reports
        // DOWNLOADING from the saved request.
        runBlocking { restarted.initialize() }
        assertEquals(DownloadPhase.DOWNLOADING, restarted.state.value.download.phase)
        // Adding one to the first byte keeps the size but changes the SHA-256.
        val tampered = URL(release.apk.url).readBytes().also { it[0] = (it[0] + 1).toByte() }
        hostFinishes(tampered)
        waitOnMainLooper { restarted.state.value.download.phase == DownloadPhase.FAILED }

        // This time the refusal is a false require, not the null reached in the first test.
        assertEquals("Failed requirement.", refusal(release)?.message)
    }

    @Test
    fun identityNeedsThisAppInANewerBuildSignedByThePublishedCertificate() {
        // Each repeat gives a 64-character hex string; only equality between these values matters
        // here.
        val certificate = "ab".repeat(32)
        val other = setOf("cd".repeat(32))
        val release = AppRelease(
            "r7", "2.2.0", 7L, "2025-06-01T00:00:00Z", 26, emptyList(),
            UpdatePackage("https://api.updates.example/p.apk", 1L, "ef".repeat(32), certificate, app.packageName),
        )
        // Baseline: build 7 against the current build 6, with the published certificate among both
        // the package's signers and the installed app's signers; each call changes one of these.
        fun accepted(build: Long = 7L, signers: Set<String> = setOf(certificate), installed: Set<String> = setOf(certificate)) =
            runCatching {
                validateUpdateIdentity(release, app.packageName, 6L, 35, app.packageName, build, "2.2.0", 26, signers, installed)
            }.isSuccess

        assertTrue(accepted())
        // Build 6 equals the current build, so it is not newer and is refused.
        assertFalse(accepted(build = 6L))
        // Both signer sets match each other but lack the published certificate, so the call is
        // refused.
        assertFalse(accepted(signers = other, installed = other))
        // The package is signed by the published certificate but the installed app's signers
        // differ, so the call is also refused.
        assertFalse(accepted(installed = other))
    }
}
