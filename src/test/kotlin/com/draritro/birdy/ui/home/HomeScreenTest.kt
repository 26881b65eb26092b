/*
 * Drives HomeScreen against the real repository. The timeline lists recorded days newest first
 * under month headers, fetches an older page once the end of the first is reached, and opens a
 * day's detail. A pending import selection shows a card that continues the import. Records are
 * inserted directly, and the waits poll the semantics tree because loading is asynchronous.
 */
package com.draritro.birdy.ui.home

import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.SpeciesCategory
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    // AppDatabase is a static singleton, so under Robolectric it outlives a test: each test starts
    // from an empty diary and leaves one.
    @Before
    @After
    fun emptyDiary() = runBlocking { app.birdRepository.deleteAllForAccountDeletion() }

    /**
     * Local midnight of the given day in the fixed test year. The month is a zero-based Calendar
     * constant.
     */
    private fun dayStart(month: Int, day: Int) =
        Calendar.getInstance().apply { clear(); set(2025, month, day) }.timeInMillis

    @Test
    fun timelineShowsDaysNewestFirstAndLoadsAnOlderPageOnScroll() {
        // Five March days fill HomeViewModel's first page (5); the February day needs loadNextPage.
        val days = (1..5).map { dayStart(Calendar.MARCH, it) } + dayStart(Calendar.FEBRUARY, 20)
        runBlocking {
            days.forEach {
                // The photo time is 36,000,000 ms, that is 10 hours, past midnight, well inside
                // the day.
                app.birdRepository.insert(
                    Bird(speciesName = "Great Tit", speciesCategory = SpeciesCategory.BIRD, createdAt = it, photoDate = it + 36_000_000L),
                )
            }
        }
        var opened: Long? = null
        rule.setContent { HomeScreen(onOpenDayDetail = { opened = it }, onOpenIdentify = {}, onOpenImport = {}) }
        // The newest recorded day showing means the first page has loaded.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Mar 5").fetchSemanticsNodes().isNotEmpty() }

        val cards = rule.onAllNodesWithTag("date-card")
        // A card for today leads the list, ahead of the recorded days.
        cards[0].assertTextContains("Today")
        cards[1].assertTextContains("Mar 5")
        cards[2].assertTextContains("Mar 4")
        rule.onNodeWithText("MARCH 2025").assertExists()
        // The February day belongs to the second page, so it is absent before scrolling.
        rule.onAllNodesWithText("Feb 20").assertCountEquals(0)

        val list = rule.onNodeWithTag("home-content-ready")
        // days[0] is the oldest March day, and so the last day of the first page.
        list.performScrollToKey("day_${days[0]}")
        // Reaching the page's last day loads the next page; its day then has a key to scroll to.
        rule.waitUntil(10_000) { runCatching { list.performScrollToKey("day_${days[5]}") }.isSuccess }
        rule.onNodeWithText("FEBRUARY 2025").assertExists()
        rule.onNodeWithText("Feb 20").assertIsDisplayed().performClick()
        // Clicking a day reports its start-of-day millis.
        assertEquals(days[5], opened)
    }

    @Test
    fun pendingImportCardContinuesTheImport() {
        // One saved image URI and no videos make a pending import.
        app.pendingImportSelectionStore.save(listOf(Uri.parse("content://media/external/images/media/1")), videoCount = 0)
        var continued = false
        // The card is expected to call onContinueImport.
        rule.setContent { HomeScreen(onOpenDayDetail = {}, onOpenIdentify = {}, onOpenImport = {}, onContinueImport = { continued = true }) }

        rule.onNodeWithTag("unfinished-import-card").performClick()
        assertTrue(continued)
    }
}
