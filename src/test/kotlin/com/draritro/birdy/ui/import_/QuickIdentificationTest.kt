/*
 * Drives QuickIdentificationScreen with a view model the test creates, so tests can call identify
 * and retry directly and read its state. Each test signs in for a backend session. The tests seed
 * and read the client's daily counter in shared preferences. They cover a failed call that
 * survives a cancelled photo change and is then retried, saving results and drafts on the photo's
 * day, the client's daily limit, and the advanced trial's daily count when the backend refuses.
 */
package com.draritro.birdy.ui.import_

import android.app.Activity
import android.content.Context
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.model.RecordState
import com.draritro.birdy.service.backend.BackendIdentificationService
import com.draritro.birdy.service.backend.photo
import com.draritro.birdy.service.identification.IdentificationRequest
import com.draritro.birdy.service.identification.RecognitionMode
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized screen: the screen does not scroll, and Robolectric's default one hides its save button.
@Config(qualifiers = "w411dp-h891dp")
class QuickIdentificationTest {
    /**
     * Backed by an activity, so the photo picker's result can be answered through the activity's
     * shadow.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()
    /**
     * The client's daily identification counter, stored as a "day" string and a "used" count.
     */
    private val usage = app.getSharedPreferences("client_daily_identification_usage", Context.MODE_PRIVATE)
    /**
     * Millis reported by onSaveComplete; tests read the saved record on that day.
     */
    private var savedAt: Long? = null
    private var left = false

    /**
     * Signs in before composing. autoLaunchPicker false keeps the picker from opening, so photos
     * arrive through identify. A null paidFeaturesVisible leaves the screen's own default.
     */
    private fun openScreen(paidFeaturesVisible: Boolean? = null): QuickIdentificationViewModel {
        signIn(app)
        val model = QuickIdentificationViewModel()
        rule.setContent {
            QuickIdentificationScreen(onNavigateUp = { left = true }, onSaveComplete = { savedAt = it }, autoLaunchPicker = false, model = model, paidFeaturesVisible = paidFeaturesVisible)
        }
        return model
    }

    /**
     * Polls the model's state while running the main looper.
     */
    private fun awaitState(model: QuickIdentificationViewModel, done: (QuickIdentificationState) -> Boolean) =
        rule.await { done(model.state.value) }

    @Test
    fun identifiesAPhotoAndSavesItOnItsDay() {
        val model = openScreen(paidFeaturesVisible = true)
        // Signed out, the backend refuses: changing the photo, then cancelling the picker, keeps that outcome.
        app.backendSessionStore.clear()
        model.identify(jpeg(app, "first", Color.rgb(20, 90, 160), "2025:05:01 12:00:00"))
        awaitState(model) { it is QuickIdentificationState.Failed }
        rule.onNodeWithTag("quick-change-photo").performClick()
        // Answers the intent started by the change-photo tap with a cancel.
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        rule.waitForIdle()
        // Cancelling the picker keeps the screen open.
        assertFalse(left)
        rule.onNodeWithTag("quick-retry").assertExists()

        signIn(app)
        // The retry, with the session restored, reaches a result.
        rule.onNodeWithTag("quick-retry").performClick()
        awaitState(model) { it is QuickIdentificationState.Result }
        val species = (model.state.value as QuickIdentificationState.Result).result.speciesName
        assertTrue(rule.onAllNodesWithText(species).fetchSemanticsNodes().isNotEmpty())
        // Without Plus, advanced identification is offered, in its wording for visible paid features.
        rule.onNodeWithText(app.getString(R.string.try_advanced_identification)).assertExists()

        rule.onNodeWithTag("quick-save").performClick()
        rule.await(10_000) { savedAt != null }
        // Saved on the EXIF capture day.
        assertEquals(LocalDate.of(2025, 5, 1), dayOf(savedAt!!))
        val record = recordsOnDayOf(app, savedAt!!).single()
        assertEquals(species, record.bird.speciesName)
        assertEquals(RecordState.COMPLETE, record.bird.recordState)
        // The saved photo is the one the model selected.
        assertEquals(model.selectedAssetIdentifier.value, record.photoGroups.single().photos.single().assetIdentifier)
    }

    @Test
    fun clientDailyLimitRefusesTheCallPastItAndTheOutcomeSavesAsDraft() {
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        // 99 used leaves one call before the limit of 100.
        usage.edit().putString("day", today).putInt("used", 99).commit()
        val model = openScreen()
        model.identify(jpeg(app, "last", Color.rgb(200, 120, 40)))
        // The one remaining call succeeds.
        awaitState(model) { it is QuickIdentificationState.Result }

        model.retry()
        awaitState(model) { it is QuickIdentificationState.QuotaLimited }
        assertEquals("daily_limit", (model.state.value as QuickIdentificationState.QuotaLimited).quota.reason)
        // The successful call brought the count to 100, and the refused retry did not add to it.
        assertEquals(100, usage.getInt("used", 0))
        rule.onNodeWithText(app.getString(R.string.quick_quota_limited)).assertExists()

        // The refused outcome is saved as an unidentified draft.
        rule.onNodeWithTag("quick-save-draft").performClick()
        rule.await(10_000) { savedAt != null }
        val record = recordsOnDayOf(app, savedAt!!).single().bird
        assertEquals("Unidentified" to RecordState.DRAFT, record.speciesName to record.recordState)
    }

    @Test
    fun unpaidAdvancedTrialIdentifiesCountsDownAndOnceUsedUpLeadsBackToTheResult() {
        val model = openScreen()
        model.identify(jpeg(app, "advanced", Color.rgb(60, 160, 60)))
        awaitState(model) { it is QuickIdentificationState.Result }

        // The free plan's advanced trial: 3 a day, tapped from the standard result.
        rule.await { rule.onAllNodesWithText("3/3").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("quick-advanced-trial").performClick()
        // isAdvancedResult marks the trial's answer.
        awaitState(model) { it is QuickIdentificationState.Result && model.isAdvancedResult }

        model.identify(jpeg(app, "next", Color.rgb(160, 60, 60)))
        awaitState(model) { it is QuickIdentificationState.Result && !model.isAdvancedResult }
        // Kept so the test can check that Back returns to this exact state.
        val result = model.state.value
        rule.await { rule.onAllNodesWithText("2/3").fetchSemanticsNodes().isNotEmpty() }
        // The other two are used elsewhere (another device), so the backend refuses this one and the client gives its use back.
        val elsewhere = BackendIdentificationService(sessionStore = app.backendSessionStore)
        // Two advanced calls go straight to the backend with the same session and use up the rest
        // of the trial. Each call gets a different colour, so the images differ.
        repeat(2) { runBlocking { elsewhere.identify(photo(Color.rgb(it, 0, 0)), IdentificationRequest(mode = RecognitionMode.ADVANCED)) } }
        rule.onNodeWithTag("quick-advanced-trial").performClick()
        awaitState(model) { it is QuickIdentificationState.QuotaLimited }
        rule.onNodeWithText(app.getString(R.string.quick_advanced_quota_limited)).assertExists()
        // Three counted calls: two standard identifies and the first trial. The refused trial's
        // use was given back.
        assertEquals(3, usage.getInt("used", 0))

        rule.onNodeWithText(app.getString(R.string.back)).performClick()
        // Back from the quota message restores the standard result kept above.
        awaitState(model) { it == result }
    }
}
