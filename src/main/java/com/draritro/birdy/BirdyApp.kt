/*
 * Builds the app-wide object graph once per process and hands it out through the Application
 * instance. Each service is a lazy property, so it is created on first access and then shared.
 * Several services are wired to each other; for example, the session store feeds the entitlement,
 * encyclopedia and identification services. Two supervisor scopes run background work: one on the
 * main thread for update checks and one on IO for the startup diary prefetch.
 */
package com.draritro.birdy

import android.app.Application
import android.os.Build

import com.draritro.birdy.data.db.AppDatabase
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.data.repository.RoomBirdRepository
import com.draritro.birdy.model.firstAssetIdentifier
import com.draritro.birdy.service.BirdChecklist
import com.draritro.birdy.service.BirdGuide
import com.draritro.birdy.service.BirdingRegionPreference
import com.draritro.birdy.service.DiaryStartupPrefetch
import com.draritro.birdy.service.LazySpeciesLookup
import com.draritro.birdy.service.SpeciesLookup
import com.draritro.birdy.service.backend.BackendBirdEncyclopediaService
import com.draritro.birdy.service.backend.BackendCurrentUserService
import com.draritro.birdy.service.backend.BackendIdentificationService
import com.draritro.birdy.service.backend.BackendSessionStore
import com.draritro.birdy.service.backend.EncyclopediaImageCache
import com.draritro.birdy.service.backend.EntitlementStore
import com.draritro.birdy.service.benchmark.PerformanceTrace
import com.draritro.birdy.service.identification.BirdIdentificationService
import com.draritro.birdy.service.identification.ClientDailyIdentificationUsageStore
import com.draritro.birdy.service.identification.DailyIdentificationLimitService
import com.draritro.birdy.service.identification.RecognitionMode
import com.draritro.birdy.service.identification.RecognitionModeStore
import com.draritro.birdy.service.location.LocationCache
import com.draritro.birdy.service.payment.DisabledMembershipPaymentService
import com.draritro.birdy.service.photo.ImageCache
import com.draritro.birdy.service.photo.PendingImportSelectionStore
import com.draritro.birdy.service.photo.PhotoImportService
import com.draritro.birdy.service.update.AndroidUpdateDownload
import com.draritro.birdy.service.update.AppUpdateRepository
import com.draritro.birdy.service.update.HttpAppUpdateApi
import com.draritro.birdy.service.update.UpdatePreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

class BirdyApp : Application() {

    /**
     * A SupervisorJob keeps one failed update coroutine from cancelling the others in this scope.
     * Main.immediate runs launched work at once when the caller is already on the main thread.
     */
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val updateDownloads by lazy {
        AndroidUpdateDownload(this)
    }

    /**
     * The API and the repository both take the installed version from BuildConfig.
     */
    val appUpdates by lazy {
        // The repository gets the shared update scope and the same lazily built download helper
        // that updateDownloads exposes.
        AppUpdateRepository(
            HttpAppUpdateApi(
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE.toLong(),
                Build.VERSION.SDK_INT,
                packageName,
            ),
            updateDownloads,
            UpdatePreferences(this),
            updateScope,
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE.toLong(),
            Build.VERSION.SDK_INT,
            packageName,
            true,
        )
    }

    val database by lazy { AppDatabase.getInstance(this) }

    val birdRepository: BirdRepository by lazy { RoomBirdRepository(database.birdDao()) }

    val birdChecklist by lazy { BirdChecklist(this) }

    /**
     * The lambda reads birdChecklist only when it is invoked, so building the lookup does not
     * create the checklist.
     */
    val speciesLookup: SpeciesLookup by lazy { LazySpeciesLookup { birdChecklist } }

    val birdGuide by lazy { BirdGuide(this) }

    val imageCache by lazy { ImageCache(this) }

    val photoImportService by lazy { PhotoImportService(this) }

    val pendingImportSelectionStore by lazy { PendingImportSelectionStore(this) }

    val backendSessionStore by lazy { BackendSessionStore(this) }

    val birdingRegionPreference by lazy { BirdingRegionPreference(this) }

    val recognitionModeStore by lazy { RecognitionModeStore(this) }

    val entitlementStore by lazy {
        EntitlementStore(BackendCurrentUserService(sessionStore = backendSessionStore))
    }

    val encyclopediaService by lazy {
        BackendBirdEncyclopediaService(sessionStore = backendSessionStore)
    }

    val encyclopediaImageCache by lazy { EncyclopediaImageCache(this) }

    val membershipPaymentService by lazy { DisabledMembershipPaymentService() }

    val identificationService: BirdIdentificationService by lazy {
        // Wraps the backend service in the daily limit service, which uses a client-side usage
        // store. Region and recognition mode are passed as functions, so each call reads the
        // current selection. Usage reported by the backend is pushed into entitlementStore.
        DailyIdentificationLimitService(
            BackendIdentificationService(
                sessionStore = backendSessionStore,
                selectedRegionCodeProvider = birdingRegionPreference::getSelectedRegionCode,
                recognitionModeProvider = { recognitionModeStore.mode.value },
                onUsageUpdated = entitlementStore::updateUsage,
            ),
            ClientDailyIdentificationUsageStore(this),
        )
    }

    val locationCache by lazy { LocationCache(this) }

    /**
     * Runs on IO with a SupervisorJob, so one failed image preload does not cancel the prefetch or
     * the other preloads.
     */
    private val startupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val diaryStartupPrefetch by lazy {
        DiaryStartupPrefetch(startupScope) {
            // With no login the prefetch yields null and skips the fetch.
            if (!backendSessionStore.isLoggedIn) return@DiaryStartupPrefetch null
            try {
                PerformanceTrace.mark("diary.prefetch.begin")
                val days = birdRepository.fetchDiaryDaysPage(5, null)
                PerformanceTrace.mark("diary.prefetch.end")
                // Warm the image cache with the first photos of the most recent diary days.
                days
                    .take(3)
                    .flatMap { day -> day.records.take(4) }
                    .mapNotNull { it.firstAssetIdentifier }
                    .distinct()
                    .take(6)
                    .forEach { assetIdentifier ->
                        startupScope.launch { imageCache.loadBitmap(assetIdentifier, 300) }
                    }
                // Each preload is launched on its own, so the days are returned without waiting
                // for any image. At most 3 days with 4 records each give 12 candidates, which are
                // trimmed to 6 distinct assets loaded at size 300.
                days
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally. This catch must come
                // before the Exception catch, because CancellationException is a subclass of
                // Exception.
                throw e
            } catch (e: Exception) {
                // Any other failure is swallowed and reported as null, the same result as being
                // logged out.
                null
            }
        }
    }

    override fun onCreate() {
        PerformanceTrace.mark("application.onCreate.begin")
        super.onCreate()
        // Set after super.onCreate. Reading instance before this point throws, because the
        // property is lateinit.
        instance = this
        PerformanceTrace.mark("application.onCreate.end")
    }

    companion object {
        lateinit var instance: BirdyApp
            private set
    }
}
