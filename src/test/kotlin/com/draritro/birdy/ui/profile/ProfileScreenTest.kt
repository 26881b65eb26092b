package com.draritro.birdy.ui.profile

import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.service.BirdingRegionPreference
import com.draritro.birdy.service.backend.BackendIdentificationService
import com.draritro.birdy.service.backend.BackendRequest
import com.draritro.birdy.service.backend.BackendTransport
import com.draritro.birdy.service.backend.HttpUrlConnectionBackendTransport
import com.draritro.birdy.service.backend.signIn
import com.draritro.birdy.service.identification.RecognitionMode
import com.draritro.birdy.service.identification.RecognitionModeStore
import com.draritro.birdy.ui.common.PageLoadState
import com.draritro.birdy.ui.detail.saveBird
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Signs in at the stand-in with a fresh number, so no earlier test's usage counts. */
internal fun signInAtStandIn(app: BirdyApp) = signIn(app, "139100" + (10000..99999).random())

/** The Profile tab's rows on ProfileScreen as the app builds it, over BirdyApp's services and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()
    private val now = System.currentTimeMillis()

    private fun save(latinName: String, at: Long, category: SpeciesCategory = SpeciesCategory.BIRD): Long {
        val species = app.birdChecklist.exactMatch(latinName)!!
        return app.saveBird(species.englishName, species.chineseName, species.latinName, at, category)
    }

    /** The database outlives a test (AppDatabase keeps one instance per process), so each starts from an empty diary. */
    @Before
    fun emptyDiary() = runBlocking { app.birdRepository.deleteAllForAccountDeletion() }

    private fun showProfile(onSignOut: () -> Unit = {}) = rule.setContent { ProfileScreen(onSignOut = onSignOut, onOpenImport = {}) }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun row(id: Int) = rule.onNodeWithText(text(id)).performScrollTo().performClick()

    private fun inDialog(label: String): SemanticsMatcher = hasText(label) and hasAnyAncestor(isDialog())

    private fun waitForText(label: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun statsCountEachKnownBirdOnceByItsFirstSighting() = runBlocking {
        save("Passer montanus", now - 400L * 86_400_000L)
        save("Passer montanus", now)
        save("Alcedo atthis", now)
        // Not a bird, and an unidentified record: neither counts nor unlocks anything.
        save("Pycnonotus jocosus", now, SpeciesCategory.OTHER)
        app.birdRepository.insert(Bird(speciesName = "Unidentified", speciesCategory = SpeciesCategory.BIRD, createdAt = now, photoDate = now))

        val viewModel = ProfileViewModel(app.birdRepository, app.speciesLookup)
        viewModel.loadStats()
        val stats = withTimeout(10_000) { viewModel.state.first { it.loadState == PageLoadState.READY } }
        assertEquals(2, stats.totalSpecies)
        // The sparrow was first seen over a year ago, so only the kingfisher is new this year and month.
        assertEquals(1, stats.thisYearSpecies)
        assertEquals(1, stats.thisMonthSpecies)
        assertEquals(setOf("Passer montanus", "Alcedo atthis"), stats.observedCanonicalLatinNames)
        // The profile shows both counts under its lifers section.
        showProfile()
        waitForText(text(R.string.life_list_year_month_stats, 1, 1))
    }

    @Test
    fun kingfisherIconUnlocksOnceAlcedoAtthisIsRecordedAndSwitchesTheAlias() {
        val kingfisher = ComponentName(app, AppIconOption.COMMON_KINGFISHER.aliasClassName)
        val bulbul = ComponentName(app, AppIconOption.RED_WHISKERED_BULBUL.aliasClassName)
        val kingfisherLabel = text(R.string.app_icon_kingfisher)
        showProfile()
        row(R.string.profile_app_icon)

        rule.onNode(inDialog(kingfisherLabel)).performClick()
        rule.onNode(inDialog(text(R.string.app_icon_locked_hint))).assertExists()
        assertTrue(app.packageManager.getComponentEnabledSetting(kingfisher) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)

        // Back from recording the kingfisher: the screen reloads its stats on resume.
        save("Alcedo atthis", now)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText(text(R.string.profile_spotted_count, 1))

        rule.onNode(inDialog(kingfisherLabel)).performClick()
        rule.onNode(inDialog("✓ $kingfisherLabel")).assertExists()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(kingfisher))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(bulbul))
    }

    @Test
    fun chosenRegionAndModePersistAndReachTheIdentificationRequest() = runBlocking {
        signInAtStandIn(app)
        showProfile()
        row(R.string.profile_birding_region)
        rule.onNode(inDialog("Yunnan")).performClick()
        row(R.string.profile_recognition_mode)
        rule.onNode(inDialog(text(R.string.recognition_advanced))).performClick()
        rule.waitForIdle()

        // New stores read what the screen saved; the service is joined to them as BirdyApp joins its own.
        val sent = mutableListOf<BackendRequest>()
        val service = BackendIdentificationService(
            sessionStore = app.backendSessionStore,
            selectedRegionCodeProvider = BirdingRegionPreference(app)::getSelectedRegionCode,
            recognitionModeProvider = { RecognitionModeStore(app).mode.value },
            transport = object : BackendTransport {
                override suspend fun execute(request: BackendRequest) = HttpUrlConnectionBackendTransport().execute(request).also { sent += request }
            },
        )
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }

        // Advanced: the photo goes to an upload slot, then the request names it and carries the region.
        assertTrue(service.identify(photo).speciesName.isNotBlank())
        assertEquals("PUT", sent[sent.size - 2].method)
        assertTrue(sent.last().url.endsWith(RecognitionMode.ADVANCED.endpointPath))
        assertEquals("CN-YN", JSONObject(String(sent.last().body)).getString("regionCode"))
        // It counts against the free plan's advanced quota, which the Plan row shows.
        row(R.string.profile_plan)
        waitForText(text(R.string.profile_usage_today, 1, 3))

        row(R.string.profile_recognition_mode)
        rule.onNode(inDialog(text(R.string.recognition_standard))).performClick()
        rule.waitForIdle()
        assertTrue(service.identify(photo).speciesName.isNotBlank())
        assertTrue(sent.last().url.endsWith(RecognitionMode.STANDARD.endpointPath))
        assertEquals("CN-YN", JSONObject(String(sent.last().body)).getString("region"))
    }

    @Test
    fun deleteAccountKeepsEverythingOnFailureThenErasesRecordsAndSession() = runBlocking {
        save("Passer montanus", now)
        // A token the stand-in doesn't know: the backend refuses, so nothing local is touched.
        app.backendSessionStore.sessionToken = "birdy_unknown_session"
        app.backendSessionStore.isLoggedIn = true
        var signedOut = false
        showProfile(onSignOut = { signedOut = true })

        row(R.string.profile_delete_account)
        rule.onNode(inDialog(text(R.string.profile_delete_account_confirm))).performClick()
        waitForText(text(R.string.profile_delete_account_failed_title))
        assertEquals(1, app.birdRepository.fetchAll().size)
        assertEquals("birdy_unknown_session", app.backendSessionStore.sessionToken)
        rule.onNode(inDialog(text(R.string.done))).performClick()

        signInAtStandIn(app)
        row(R.string.profile_delete_account)
        rule.onNode(inDialog(text(R.string.profile_delete_account_confirm))).performClick()
        rule.waitUntil(10_000) { signedOut }
        assertEquals(0, app.birdRepository.fetchAll().size)
        assertNull(app.backendSessionStore.sessionToken)
        assertTrue(!app.backendSessionStore.isLoggedIn)
    }

    @Test
    fun feedbackAndLegalRowsOpenTheirLinks() {
        showProfile()
        val started = shadowOf(app).run { { nextStartedActivity.data.toString() } }
        row(R.string.profile_feedback)
        assertEquals("mailto:feedback@feedback-mail.example", started())
        row(R.string.profile_terms)
        assertEquals("https://legal-docs.example/legal/android/en/terms.html", started())
        row(R.string.profile_privacy_policy)
        assertEquals("https://legal-docs.example/legal/android/en/privacy.html", started())
    }
}
