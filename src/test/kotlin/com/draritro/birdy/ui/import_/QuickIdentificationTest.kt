package com.draritro.birdy.ui.import_

import android.content.Context
import android.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.model.RecordState
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized screen: the screen does not scroll, and Robolectric's default one hides its save button.
@Config(qualifiers = "w411dp-h891dp")
class QuickIdentificationTest {
    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()
    private val usage = app.getSharedPreferences("client_daily_identification_usage", Context.MODE_PRIVATE)
    private var savedAt: Long? = null

    private fun openScreen(): QuickIdentificationViewModel {
        signIn(app)
        val model = QuickIdentificationViewModel()
        rule.setContent {
            QuickIdentificationScreen(onNavigateUp = {}, onSaveComplete = { savedAt = it }, autoLaunchPicker = false, model = model)
        }
        return model
    }

    private fun awaitState(model: QuickIdentificationViewModel, done: (QuickIdentificationState) -> Boolean) =
        rule.await { done(model.state.value) }

    @Test
    fun identifiesAPhotoAndSavesItOnItsDay() {
        val model = openScreen()
        model.identify(jpeg(app, "first", Color.rgb(20, 90, 160), "2025:05:01 12:00:00"))
        awaitState(model) { it is QuickIdentificationState.Result }
        val species = (model.state.value as QuickIdentificationState.Result).result.speciesName
        assertTrue(rule.onAllNodesWithText(species).fetchSemanticsNodes().isNotEmpty())

        rule.onNodeWithTag("quick-save").performClick()
        rule.await(10_000) { savedAt != null }
        assertEquals(LocalDate.of(2025, 5, 1), dayOf(savedAt!!))
        val record = recordsOnDayOf(app, savedAt!!).single()
        assertEquals(species, record.bird.speciesName)
        assertEquals(RecordState.COMPLETE, record.bird.recordState)
        assertEquals(model.selectedAssetIdentifier.value, record.photoGroups.single().photos.single().assetIdentifier)
    }

    @Test
    fun clientDailyLimitRefusesTheCallPastItAndTheOutcomeSavesAsDraft() {
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        usage.edit().putString("day", today).putInt("used", 99).commit()
        val model = openScreen()
        model.identify(jpeg(app, "last", Color.rgb(200, 120, 40)))
        awaitState(model) { it is QuickIdentificationState.Result }

        model.retry()
        awaitState(model) { it is QuickIdentificationState.QuotaLimited }
        assertEquals("daily_limit", (model.state.value as QuickIdentificationState.QuotaLimited).quota.reason)
        assertEquals(100, usage.getInt("used", 0))
        rule.onNodeWithText(app.getString(R.string.quick_quota_limited)).assertExists()

        rule.onNodeWithTag("quick-save-draft").performClick()
        rule.await(10_000) { savedAt != null }
        val record = recordsOnDayOf(app, savedAt!!).single().bird
        assertEquals("Unidentified" to RecordState.DRAFT, record.speciesName to record.recordState)
    }

    @Test
    fun unpaidAdvancedQuotaIsShownAndTheBackendsRefusalGivesItsUseBackAndLeadsBackToTheResult() {
        val model = openScreen()
        model.identify(jpeg(app, "advanced", Color.rgb(60, 160, 60)))
        awaitState(model) { it is QuickIdentificationState.Result }
        val result = model.state.value

        // An unpaid plan has no advanced quota: the action shows 0/0 and can't be tapped.
        rule.await { rule.onAllNodesWithText("0/0").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("quick-advanced-trial").assertIsNotEnabled()
        // Sent anyway, the backend refuses it and the client gives the use back.
        model.tryAdvanced()
        awaitState(model) { it is QuickIdentificationState.QuotaLimited }
        rule.onNodeWithText(app.getString(R.string.quick_advanced_quota_limited)).assertExists()
        assertEquals(1, usage.getInt("used", 0))

        rule.onNodeWithText(app.getString(R.string.back)).performClick()
        awaitState(model) { it == result }
    }
}
