/*
 * Renders the record detail, species detail and location editor screens over records written
 * directly into the app's repository. The tests drive the screens by test tag, then check the
 * database and the media files under BirdPhotos. The saveRecord and saveBird helpers at the bottom
 * build those records: one Bird row, one photo group and a small JPEG per asset. The editor tests
 * also use these helpers. The shared Room database is cleared before each test. Waits poll the
 * semantics tree or the repository for up to ten seconds, because loading and saving happen off
 * the test thread.
 */
package com.draritro.birdy.ui.detail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.locationName
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Record detail, fullscreen, cover, delete and the location editor on records saved through the app's repository. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordDetailTest {

    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()
    private val repository = app.birdRepository
    /**
     * Ten hours after a fixed base instant; other records are placed an hour (3_600_000 ms) or a
     * day (86_400_000 ms) after it.
     */
    private val morning = 1_767_225_600_000L + 10 * 3_600_000L

    /** Room's database is one per process and outlives each test's app, so every test starts from none. */
    @Before
    fun clearRecords() = runBlocking { repository.deleteAllForAccountDeletion() }

    /**
     * Polls until at least one node carries the tag; asserting on onNodeWithTag before the screen
     * has loaded would fail.
     */
    private fun waitForTag(tag: String) = rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Idles the main looper on each check, where the view models' coroutines hand back their callbacks. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    /**
     * Hosting the screen in FullscreenPhotoOverlayHost makes a photo tap open the overlay in
     * place. Between tests only birdId, onNavigateUp and showGuide vary; the other arguments are
     * fixed no-op callbacks and zeros.
     */
    private fun speciesDetail(birdId: Long, showGuide: Boolean = false, onNavigateUp: () -> Unit = {}) = rule.setContent {
        FullscreenPhotoOverlayHost {
            SpeciesDetailScreen(birdId, 0, onNavigateUp, { _, _ -> }, {}, {}, {}, 0, showGuide)
        }
    }

    @Test
    fun diaryRecordOpensAndSwipesToTheNextRecordOfTheDay() {
        // Two records an hour apart on the same day, passed in order, with index 0 shown first.
        val sparrow = app.saveRecord("Eurasian Tree Sparrow", "Passer montanus", morning, "sparrow")
        val kingfisher = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning + 3_600_000L, "kingfisher")
        // Collects each (asset identifier, video) pair the screen asks to open in fullscreen.
        val opened = mutableListOf<Pair<String, String?>>()
        rule.setContent {
            DiaryRecordDetailScreen(listOf(sparrow, kingfisher), 0, {}, { id, video -> opened += id to video }, {}, {})
        }
        waitForTag("record-bird-name")
        rule.onNodeWithTag("record-bird-name").assertTextEquals("Eurasian Tree Sparrow")

        // A left swipe on the carousel moves to the next record, and the title follows it.
        rule.onNodeWithTag("record-photo-carousel").performTouchInput { swipeLeft() }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Common Kingfisher").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("record-bird-name").assertTextEquals("Common Kingfisher")
        // Lets the pager settle so the click lands on the kingfisher's page.
        rule.waitForIdle()
        // Outside a FullscreenPhotoOverlayHost a tap opens the fullscreen route for the page shown.
        rule.onNodeWithTag("record-carousel-page-1").performClick()
        rule.waitForIdle()
        // Exactly one request: the kingfisher's photo, with no video.
        assertEquals(listOf("kingfisher" to null), opened)
    }

    @Test
    fun burstOpensExpandedAndItsCurrentThumbnailCollapsesAndExpandsIt() {
        // Three photos in one group form a burst; the screen opens it expanded at its first photo.
        val id = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning, "b1", "b2", "b3")
        speciesDetail(id)
        // Reads the text of the first position label, or null when no label exists, and waits
        // until it equals the expected text.
        fun waitForPosition(text: String?) = rule.waitUntil(10_000) {
            rule.onAllNodesWithTag("record-carousel-position").fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() }.firstOrNull() == text
        }
        waitForPosition("1 / 3")
        rule.onNodeWithTag("record-thumbnail-b2").performClick()
        waitForPosition("2 / 3")
        // The current photo's thumbnail collapses the burst to its first photo, a group of one.
        rule.onNodeWithTag("record-thumbnail-b2").performClick()
        // While collapsed there is no position label, and b2's thumbnail is gone too.
        waitForPosition(null)
        assertTrue(rule.onAllNodesWithTag("record-thumbnail-b2").fetchSemanticsNodes().isEmpty())
        // Tapping the remaining first thumbnail expands the burst again at 1 / 3.
        rule.onNodeWithTag("record-thumbnail-b1").performClick()
        waitForPosition("1 / 3")
    }

    @Test
    fun tappedPhotoOpensFullscreenAndATapClosesIt() {
        val id = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning, "full")
        speciesDetail(id)
        waitForTag("record-carousel-page-0")
        rule.onNodeWithTag("record-carousel-page-0").performClick()
        // Inside the overlay host, the tap shows fullscreen-media on the same screen instead of
        // calling a route.
        waitForTag("fullscreen-media")

        rule.onNodeWithTag("fullscreen-media").performClick()
        // A tap on the media closes it; the wait ends when the node is gone.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("fullscreen-media").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun currentPhotoBecomesTheSpeciesCover() {
        val id = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning, "cover-a")
        speciesDetail(id, showGuide = true)
        waitForTag("record-detail-actions")
        rule.onNodeWithTag("record-detail-actions").performClick()
        rule.onNodeWithTag("record-set-cover").performClick()
        // Polls the repository until the guide covers map the record's Latin name to the shown
        // photo's asset identifier.
        rule.waitUntil(10_000) { runBlocking { repository.fetchSpeciesGuideCovers() } == mapOf("Alcedo atthis" to "cover-a") }
    }

    @Test
    fun deletingARecordRemovesItsMediaAndShowsTheNextUntilNoneIsLeft() {
        // The first record has two photos; the second, a day later and of the same species, has
        // one. The screen opens on the first.
        val first = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning, "burst-1", "burst-2")
        val second = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning + 86_400_000L, "later")
        var navigatedUp = false
        speciesDetail(first) { navigatedUp = true }

        // Opens the actions menu, picks delete, then confirms with the dialog's Delete button.
        fun deleteShownRecord() {
            waitForTag("record-detail-actions")
            rule.onNodeWithTag("record-detail-actions").performClick()
            rule.onNodeWithTag("record-detail-delete").performClick()
            rule.onNodeWithText("Delete").performClick()
        }
        deleteShownRecord()
        // Deletion is asynchronous, so the test waits for the row to go before checking files.
        rule.waitUntil(10_000) { runBlocking { repository.fetchById(first) } == null }
        // Both photo files of the deleted record are removed, while the other record's file
        // remains.
        assertFalse(app.mediaFile("burst-1").exists() || app.mediaFile("burst-2").exists())
        assertTrue(app.mediaFile("later").exists())
        // Another record of the species is left, so the page stays and shows it.
        waitForTag("record-thumbnail-later")
        assertFalse(navigatedUp)

        deleteShownRecord()
        // With no record left, the screen calls onNavigateUp; waitFor idles the looper so the
        // callback can arrive.
        waitFor { navigatedUp }
        assertNull(runBlocking { repository.fetchById(second) })
        assertFalse(app.mediaFile("later").exists())
    }

    @Test
    fun locationEditorRenamesTheRecordsPlace() {
        val id = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning, "place")
        // The day gets a place first, so it is clear that only the record changes.
        runBlocking { repository.updateDiaryLocation(morning, "Old Park") }
        var saved = 0
        // onSaved counts calls, so exactly one save is expected.
        rule.setContent { LocationEditorScreen(id, {}, { saved++ }) }
        waitForTag("record-location-input")
        // The input has spaces around it; the record stores it trimmed.
        rule.onNodeWithTag("record-location-input").performTextReplacement("  West Lake ")
        rule.onNodeWithTag("record-location-save").performClick()
        waitFor { saved == 1 }
        val record = runBlocking { repository.fetchById(id) }
        assertEquals("West Lake", record?.locationName)
        // Only the record is renamed; the day keeps its own place.
        assertEquals("Old Park", runBlocking { repository.fetchDiaryDay(morning) }?.locationName)
    }

    @Test
    fun locationEditorRestoresTheDaysPlace() {
        val id = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning, "restore")
        runBlocking {
            repository.updateDiaryLocation(morning, "Old Park")
            // The record has its own override, so the editor opens with that name in its field.
            repository.updateRecordLocationName(id, "Somewhere else")
        }
        var saved = 0
        rule.setContent { LocationEditorScreen(id, {}, { saved++ }) }
        waitForTag("record-location-inherit")
        rule.onNodeWithTag("record-location-input").assert(hasText("Somewhere else"))
        // Inherit clears the override instead of copying the day's name: locationNameOverride
        // becomes null and the shown place falls back to the day's.
        rule.onNodeWithTag("record-location-inherit").performClick()
        waitFor { saved == 1 }
        val record = runBlocking { repository.fetchById(id) }
        assertNull(record?.bird?.locationNameOverride)
        assertEquals("Old Park", record?.locationName)
    }
}

/**
 * The path where these tests expect each photo: BirdPhotos/<identifier>.media under filesDir.
 */
internal fun BirdyApp.mediaFile(identifier: String) = File(filesDir, "BirdPhotos/$identifier.media")

/** Saves a record without photos, observed and created at [at]. */
internal fun BirdyApp.saveBird(
    english: String,
    chinese: String?,
    latin: String?,
    at: Long,
    category: SpeciesCategory = SpeciesCategory.BIRD,
): Long = runBlocking {
    // Returns the new row id from insert; createdAt and photoDate both get the same instant.
    birdRepository.insert(
        Bird(speciesName = english, chineseName = chinese, latinName = latin, speciesCategory = category, createdAt = at, photoDate = at),
    )
}

/** Saves a record whose photos form one group, each photo a small JPEG under BirdPhotos. */
internal fun BirdyApp.saveRecord(name: String, latin: String, observedAt: Long, vararg assets: String): Long = runBlocking {
    // No Chinese name is set.
    val id = saveBird(name, null, latin, observedAt)
    // One group at sort index 0; photos inside it are ordered by their vararg position.
    val groupId = birdRepository.insertPhotoGroup(PhotoGroup(birdId = id, sortIndex = 0))
    assets.forEachIndexed { index, asset ->
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40 * index, 160, 90)) }
        // Creates the BirdPhotos folder when the first file is written.
        val file = mediaFile(asset).apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Decoding once here loads Robolectric's native decoder on the test thread: loaded first by
        // the app's image loading on a background thread, it aborts the JVM.
        checkNotNull(BitmapFactory.decodeFile(file.path))
        birdRepository.insertBirdPhoto(BirdPhoto(photoGroupId = groupId, assetIdentifier = asset, sortIndex = index))
    }
    // The bird id is the result of the runBlocking block.
    id
}
