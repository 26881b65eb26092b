package com.draritro.birdy.ui.lifelist

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.ui.detail.saveBird
import com.draritro.birdy.ui.guide.speciesObservations
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifeListScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    @Before
    @After
    fun clearRecords() = runBlocking { app.birdRepository.deleteAllForAccountDeletion() }

    private fun record(english: String, latin: String?, at: Long, chinese: String? = null) = app.saveBird(english, chinese, latin, at)

    @Test
    fun countsEachSpeciesOnceInTheMonthOfItsFirstSighting() {
        val now = System.currentTimeMillis()
        record("Common Kingfisher", "Alcedo atthis", 1_704_153_600_000L) // 2024-01-02
        record("Common Kingfisher", "Alcedo atthis", now)
        record("Mallard", null, now, chinese = "绿头鸭") // matched in the checklist by its names
        record("Garden gnome", null, now) // not in the checklist: no lifer
        val opened = mutableListOf<String>()
        rule.setContent { LifeListScreen(onNavigateUp = {}, onOpenSpeciesSummary = { opened += it }) }

        // A fresh query each time: a node collection keeps the nodes of its first fetch.
        val rows = { rule.onAllNodesWithTag("lifers-row") }
        rule.waitUntil(60_000) { rows().fetchSemanticsNodes().size == 2 }
        rule.onNodeWithTag("lifers-stats-total").assertTextEquals("2")
        rule.onNodeWithText("1 this year · 1 this month").assertExists()
        // Newest month first; the kingfisher stands under the month it was first seen.
        rows()[0].assert(hasText("Mallard"))
        rows()[1].assert(hasText("Common Kingfisher"))
        rule.onNodeWithText("JANUARY 2024").assertExists()
        rows()[1].performClick()
        assertEquals(listOf("Alcedo atthis"), opened)
        // A row without a Latin name hands on its name; the summary finds the record it stands for.
        rows()[0].performClick()
        assertEquals(1, speciesObservations(runBlocking { app.birdRepository.fetchAll() }, opened.last(), app.birdChecklist).size)
    }
}
