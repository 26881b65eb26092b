/*
 * Checks that SpeciesSummaryScreen, given one Latin name, lists that species' records newest
 * first. The list includes a record that has only a Chinese name and leaves out another species.
 * Records are saved through the app and the screen is composed. The test then polls the row tags
 * until both kingfisher rows have loaded, and clicks the top one.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.ui.detail.saveBird
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeciesSummaryScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    /**
     * Wiped before and after each test, so records left by other tests cannot add rows.
     */
    @Before
    @After
    fun clearRecords() = runBlocking { app.birdRepository.deleteAllForAccountDeletion() }

    /**
     * Returns the saved record's id, which the screen's open callback later reports.
     */
    private fun record(english: String, chinese: String?, latin: String?, at: Long): Long = app.saveBird(english, chinese, latin, at)

    @Test
    fun summaryListsTheSpeciesRecordsNewestFirstAndOpensOne() {
        // One day in milliseconds; it spaces the records so that their order is unambiguous.
        val day = 86_400_000L
        val start = 1_741_000_000_000L // March 2025
        record("Common Kingfisher", "普通翠鸟", "Alcedo atthis", start)
        // No Latin name of its own: the checklist joins it to Alcedo atthis by its Chinese name.
        val newer = record("Common Kingfisher", "普通翠鸟", null, start + day)
        // A different species, which must not appear among the rows.
        record("Mallard", "绿头鸭", "Anas platyrhynchos", start + 2 * day)
        val opened = mutableListOf<Long>()
        rule.setContent { SpeciesSummaryScreen("Alcedo atthis", {}, { opened += it }) }

        // A fresh query each time: a node collection keeps the nodes of its first fetch.
        rule.waitUntil(60_000) { rule.onAllNodesWithTag("species-summary-row").fetchSemanticsNodes().size == 2 }
        // Newest first, so index 0 is the later kingfisher record.
        rule.onAllNodesWithTag("species-summary-row")[0].performClick()
        assertEquals(listOf(newer), opened)
    }
}
