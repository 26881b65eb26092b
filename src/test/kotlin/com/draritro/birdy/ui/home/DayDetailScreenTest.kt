/*
 * Exercises DayDetailScreen for one fixed calendar day against the real repository. The tests list
 * and open the day's records, save and clear the day's location, delete the day with its media
 * files, and start a draft on an empty day. Records are inserted with a photo time on the day or
 * on the next day, and show() composes the screen. Each test waits on repository state through
 * waitFor before asserting. Records on the next day act as controls that must stay untouched.
 */
package com.draritro.birdy.ui.home

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.isComplete
import com.draritro.birdy.util.DateFormatters
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DayDetailScreenTest {

    @get:Rule val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    // AppDatabase is a static singleton, so under Robolectric it outlives a test: each test starts
    // from an empty diary and leaves one.
    @Before
    @After
    fun emptyDiary() = runBlocking { app.birdRepository.deleteAllForAccountDeletion() }

    /**
     * A getter, so each use reads the app's current repository.
     */
    private val repository get() = app.birdRepository
    /**
     * Local midnight of the test day. clear() zeroes every field before set(), so hours, minutes
     * and milliseconds are all zero.
     */
    private val day = Calendar.getInstance().apply { clear(); set(2025, Calendar.APRIL, 12) }.timeInMillis
    /**
     * 24 hours later. Used as the upper bound when fetching the day's records and as the day of
     * the control records.
     */
    private val nextDay = day + 86_400_000L

    /**
     * Photo time is the day start plus the given hours; for example, hour 15 gives 15 × 3,600,000
     * = 54,000,000 ms past midnight. Returns the new record's id.
     */
    private fun record(name: String, hour: Int, speciesId: Int? = null, dayStart: Long = day): Long = runBlocking {
        repository.insert(
            Bird(speciesId = speciesId, speciesName = name, speciesCategory = SpeciesCategory.BIRD, createdAt = dayStart, photoDate = dayStart + hour * 3_600_000L),
        )
    }

    /**
     * Composes the screen for the test day and waits for its list tag. The empty-day test also
     * passes this wait, so the list is in the tree even with no records.
     */
    private fun show(onNavigateUp: () -> Unit = {}, onOpenSpecies: (Long) -> Unit = {}, onOpenEditor: (Long) -> Unit = {}) {
        rule.setContent { DayDetailScreen(day, onNavigateUp, onOpenSpecies, onOpenEditor, onOpenImport = {}) }
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("day-detail-list").fetchSemanticsNodes().isNotEmpty() }
    }

    // Idling the UI lets coroutines resume on the main thread between the checks.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    /**
     * Menu items exist only while the overflow menu is open, so the menu is opened first.
     */
    private fun openDayMenuItem(tag: String) {
        rule.onNodeWithTag("day-detail-more").performClick()
        rule.onNodeWithTag(tag).performClick()
    }

    /**
     * The records whose date lies between the day's start and the next day's start.
     */
    private fun dayRecords() = runBlocking { repository.fetchByDate(day, nextDay) }

    /**
     * Two records on the day and one on the next day. The counts of 2 show that the next day's
     * record is left out.
     */
    @Test
    fun showsTheDaysRecordsAndOpensOne() {
        val titId = record("Great Tit", 8, speciesId = 7)
        record("Eurasian Magpie", 15)
        record("Common Kingfisher", 9, dayStart = nextDay)
        var opened: Long? = null
        show(onOpenSpecies = { opened = it })

        rule.onNodeWithText("2 records").assertExists()
        rule.onNodeWithText("2 species").assertExists()
        rule.onNodeWithText("Eurasian Magpie").assertExists()
        // Counted in the unmerged tree, where each card's tag stays a node of its own.
        rule.onAllNodesWithTag("observation-record-card", useUnmergedTree = true).fetchSemanticsNodes()
            .let { assertEquals(2, it.size) }
        // Card tags carry the record id, so the tit's card is found directly.
        rule.onNodeWithTag("observation-record-card-$titId").performClick()
        assertEquals(titId, opened)
    }

    @Test
    fun locationTextSavesAndBlankTextClearsIt() {
        record("Great Tit", 8)
        show()

        openDayMenuItem("day-detail-location")
        // Leading and trailing spaces are expected to be trimmed before the location is saved.
        rule.onNodeWithTag("day-location-input").performTextReplacement("  West Lake ")
        rule.onNodeWithTag("day-location-save").performClick()
        waitFor { runBlocking { repository.fetchDiaryDay(day) }?.locationName == "West Lake" }
        rule.onNodeWithText("West Lake").assertExists()

        rule.onNodeWithTag("day-detail-more").performClick()
        // The menu label follows the location: it reads "Update" once one is saved and "Add" once
        // it is cleared.
        rule.onNodeWithText("Update location").performClick()
        // Text that is all blanks must clear the location to null rather than save the spaces.
        rule.onNodeWithTag("day-location-input").performTextReplacement("   ")
        rule.onNodeWithTag("day-location-save").performClick()
        waitFor { runBlocking { repository.fetchDiaryDay(day) }?.locationName == null }
        rule.onNodeWithTag("day-detail-more").performClick()
        rule.onNodeWithText("Add location").assertExists()
    }

    @Test
    fun deletingTheDayRemovesItsRecordsAndMediaFiles() {
        val titId = record("Great Tit", 8)
        record("Eurasian Magpie", 15)
        // A record on the next day, which must survive the delete.
        val otherDayId = record("Common Kingfisher", 9, dayStart = nextDay)
        runBlocking {
            // One photo group for the tit, holding both a photo and a video, so that both media
            // kinds have files on disk.
            val group = repository.insertPhotoGroup(PhotoGroup(birdId = titId, sortIndex = 0))
            repository.insertBirdPhoto(BirdPhoto(photoGroupId = group, assetIdentifier = "tit-photo", sortIndex = 0))
            repository.insertBirdPhoto(
                BirdPhoto(photoGroupId = group, assetIdentifier = "tit-video", mediaType = "video", localVideoFilename = "tit.mp4", sortIndex = 1),
            )
        }
        // Where PhotoImportService keeps media.
        val files = listOf("BirdPhotos/tit-photo.media", "BirdPhotos/tit-video.media", "BirdVideos/tit.mp4")
            .map { File(app.filesDir, it).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) } }
        // The screen navigates up after deleting, and the test waits for that before it checks
        // storage.
        var left = false
        show(onNavigateUp = { left = true })

        openDayMenuItem("day-detail-delete")
        // Matched inside the confirmation, so the dialog's button is clicked rather than another
        // node with the same text.
        rule.onNode(hasText("Delete day") and hasAnyAncestor(hasTestTag("day-detail-delete-confirmation"))).performClick()
        waitFor { left }

        assertEquals(emptyList<Any>(), dayRecords())
        assertNull(runBlocking { repository.fetchDiaryDay(day) })
        // The path is the assertion message, naming any file left behind.
        files.forEach { assertFalse(it.path, it.exists()) }
        // The next day's record must still exist.
        assertNotNull(runBlocking { repository.fetchById(otherDayId) })
    }

    @Test
    fun writeRecordCreatesANoteDraftOnTheDay() {
        var editing: Long? = null
        show(onOpenEditor = { editing = it })
        // No records were inserted, so the empty state shows.
        rule.onNodeWithTag("day-detail-empty").assertExists()
        rule.onNodeWithText("No records on this day").assertExists()

        // Expected to insert a draft on the day and pass its id to the editor callback.
        rule.onNodeWithTag("day-write-record").performClick()
        waitFor { editing != null }

        val draft = runBlocking { repository.fetchById(editing!!) }!!.bird
        // The draft's photo time falls on the test day.
        assertEquals(day, DateFormatters.startOfDay(draft.photoDate))
        assertFalse(draft.isComplete)
        // The draft is the day's only record.
        assertEquals(listOf(editing), dayRecords().map { it.bird.id })
        // A diary-day entry now exists for the day.
        assertNotNull(runBlocking { repository.fetchDiaryDay(day) })
    }
}
