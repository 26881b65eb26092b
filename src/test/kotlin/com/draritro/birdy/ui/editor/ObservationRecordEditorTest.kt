/*
 * Exercises the observation editor screen and its view model on records stored through the shared
 * repository. The tests cover choosing a species, setting the time, writing a note, removing and
 * adding photos, deleting the record, cancelling a draft and identifying a species. Records come
 * from repository.insert, createDraft or the detail tests' saveRecord. The screen reports
 * completion only through its onNavigateUp and onSaved callbacks. The tests capture these in local
 * flags, poll for them, then read the record back. The database is cleared before each test, and
 * one test drives the view model directly so it can pass a file that is not an image.
 */
package com.draritro.birdy.ui.editor

import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.RecordState
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.allPhotos
import com.draritro.birdy.model.textContents
import com.draritro.birdy.service.backend.signIn
import com.draritro.birdy.service.backend.waitOnMainLooper
import com.draritro.birdy.ui.common.PageLoadState
import com.draritro.birdy.ui.detail.mediaFile
import com.draritro.birdy.ui.detail.saveRecord
import com.draritro.birdy.ui.import_.jpeg
import java.io.File
import java.util.Calendar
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The observation editor on records saved through the app's repository. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized screen, where the editor's list shows down to its error line without scrolling.
@Config(qualifiers = "w411dp-h891dp")
class ObservationRecordEditorTest {

    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()
    private val repository = app.birdRepository
    /**
     * 10:00:00.000 in the default time zone on a fixed day; the expected saved time below is
     * computed from it.
     */
    private val morning = Calendar.getInstance().apply { set(2026, Calendar.JANUARY, 1, 10, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /** Room's database is one per process and outlives each test's app, so every test starts from none. */
    @Before
    fun clearRecords() = runBlocking { repository.deleteAllForAccountDeletion() }

    private fun waitForTag(tag: String) = rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches any node whose test tag starts with the species option prefix, whatever the species.
     */
    private val speciesOptions = SemanticsMatcher("a species option") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("record-species-option-") == true
    }

    private fun openEditor(id: Long, onNavigateUp: () -> Unit = {}, onSaved: () -> Unit = {}) {
        rule.setContent { ObservationRecordEditorScreen(id, onNavigateUp, onSaved) }
        // Save shows once the record has loaded.
        waitForTag("record-editor-save")
    }

    @Test
    fun editedSpeciesTimeAndNoteAreSaved() {
        val id = runBlocking {
            // Starts as a sparrow, so choosing the kingfisher changes every name field.
            repository.insert(
                Bird(speciesName = "Eurasian Tree Sparrow", latinName = "Passer montanus", speciesCategory = SpeciesCategory.BIRD, createdAt = morning, photoDate = morning),
            )
        }
        var saved = false
        openEditor(id, onSaved = { saved = true })

        rule.onNodeWithTag("record-species-field").performClick()
        // Searching by Latin name; the option's tag ends with that same name.
        rule.onNodeWithTag("record-species-search-field").performTextReplacement("Alcedo atthis")
        waitForTag("record-species-option-Alcedo atthis")
        rule.onNodeWithTag("record-species-option-Alcedo atthis").performClick()

        rule.onNodeWithTag("record-time-button").performClick()
        // The picker's editable fields, with the hour first and the minute second.
        val timeFields = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(hasTestTag("record-time-picker")))
        timeFields[0].performTextReplacement("7")
        timeFields[1].performTextReplacement("45")
        rule.onNodeWithText("Done").performClick()

        rule.onNodeWithTag("record-note-field").performTextInput("Perched on a reed")
        rule.onNodeWithTag("record-editor-save").performClick()
        rule.waitUntil(10_000) { saved }

        val record = runBlocking { repository.fetchById(id) }!!
        // The checklist entry the search chose; it supplies the expected id and names.
        val kingfisher = app.birdChecklist.exactMatch("Alcedo atthis")!!
        assertEquals(kingfisher.speciesId, record.bird.speciesId)
        assertEquals(listOf(kingfisher.englishName, kingfisher.chineseName, "Alcedo atthis"), listOf(record.bird.speciesName, record.bird.chineseName, record.bird.latinName))
        assertEquals(RecordState.COMPLETE, record.bird.recordState)
        // Only the hour and minute change; the day stays.
        assertEquals(morning - 10 * 3_600_000L + 7 * 3_600_000L + 45 * 60_000L, record.bird.photoDate)
        assertEquals(listOf("Perched on a reed"), record.textContents)
    }

    @Test
    fun cancellingAnUntouchedDraftDropsIt() {
        // A fresh draft with nothing entered.
        val draft = runBlocking { repository.createDraft(morning) }
        var left = false
        openEditor(draft, onNavigateUp = { left = true })
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitUntil(10_000) { left }
        assertNull(runBlocking { repository.fetchById(draft) })
        // The draft's day is not left in the diary either.
        assertTrue(runBlocking { repository.fetchDiaryDays() }.isEmpty())
    }

    @Test
    fun speciesSearchWithoutMatchesListsNothing() {
        openEditor(runBlocking { repository.createDraft(morning) })
        rule.onNodeWithTag("record-species-field").performClick()
        val search = rule.onNodeWithTag("record-species-search-field")
        search.performTextReplacement("Alcedo")
        // 'Alcedo' first fills the list, so the empty checks that follow can't pass before any
        // option was ever shown.
        rule.waitUntil(10_000) { rule.onAllNodes(speciesOptions).fetchSemanticsNodes().isNotEmpty() }
        // A query with no matches and an empty query both end with no options, and neither shows
        // the error line.
        for (query in listOf("qqxxzz", "")) {
            search.performTextReplacement(query)
            rule.waitUntil(10_000) { rule.onAllNodes(speciesOptions).fetchSemanticsNodes().isEmpty() }
        }
        assertTrue(rule.onAllNodesWithTag("record-editor-error").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aRemovedPhotoLeavesTheRecordOnlyWhenSaved() {
        val id = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning, "kept", "dropped")
        var saved = false
        openEditor(id, onSaved = { saved = true })
        // The hero is the first photo: take it off, then show the other one first.
        rule.onNodeWithTag("record-editor-remove-media").performClick()
        // The second press removes 'dropped', which had become the first photo.
        rule.onNodeWithTag("record-editor-remove-media").performClick()
        // Before saving, the removed photo's file is still on disk.
        assertTrue(app.mediaFile("kept").exists())
        rule.onNodeWithTag("record-editor-save").performClick()
        rule.waitUntil(10_000) { saved }
        // After saving, the record has no photos and both files are deleted.
        assertEquals(emptyList<String>(), runBlocking { repository.fetchById(id) }!!.allPhotos.map { it.assetIdentifier })
        assertFalse(app.mediaFile("kept").exists() || app.mediaFile("dropped").exists())
    }

    @Test
    fun addedPhotosAreSavedWithTheRecordAndStayWhenTheEditorIsLeft() {
        val id = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning, "old")
        // Built through its Factory and driven without UI, so addMedia can be given URIs directly.
        val model = ObservationRecordEditorViewModel.Factory(id).create(ObservationRecordEditorViewModel::class.java)
        model.load()
        // load is asynchronous; the test waits for READY before adding media.
        waitOnMainLooper { model.state.value.loadState == PageLoadState.READY }
        // Of two picked files one is no image: it is skipped, and the photo beside it is added.
        val notAnImage = Uri.fromFile(File(app.cacheDir, "note.jpg").apply { writeText("not a photo") })
        model.addMedia(listOf(jpeg(app, "new", Color.rgb(90, 60, 30)), notAnImage))
        // Two photos: the existing 'old' and the new one, with the text file skipped.
        waitOnMainLooper { model.state.value.media.size == 2 }
        assertTrue(runBlocking { model.save() })
        // Cancelling after a successful save does not remove the saved photo, as the check below
        // shows.
        runBlocking { model.cancel() }
        val added = runBlocking { repository.fetchById(id) }!!.allPhotos.map { it.assetIdentifier } - "old"
        // single() fails unless exactly one identifier besides 'old' was added, and that file must
        // exist.
        assertTrue(app.mediaFile(added.single()).exists())
    }

    @Test
    fun deletingTheRecordRemovesItWithAllItsMedia() {
        val id = app.saveRecord("Common Kingfisher", "Alcedo atthis", morning, "first", "second")
        var left = false
        openEditor(id, onNavigateUp = { left = true })
        // A photo taken off but not saved is still the record's, and goes with it.
        rule.onNodeWithTag("record-editor-remove-media").performClick()
        rule.onNodeWithTag("record-editor-delete-record").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { left }
        // The row is gone, and the files of both photos, including the one only taken off in the
        // editor, are deleted.
        assertNull(runBlocking { repository.fetchById(id) })
        assertFalse(app.mediaFile("first").exists() || app.mediaFile("second").exists())
    }

    @Test
    fun identifyNamesTheFirstPhotosSpeciesOnceSignedIn() {
        // An empty Latin name, so the record starts without a species.
        val id = app.saveRecord("Unidentified", "", morning, "seen")
        var saved = false
        openEditor(id, onSaved = { saved = true })
        // Signed out, the backend refuses the call and the editor says why.
        rule.onNodeWithTag("record-identify-button").performClick()
        // The error line appearing shows the call was made and refused.
        waitForTag("record-editor-error")

        // Signs in with a random five-digit suffix on the number.
        signIn(app, "139071" + (10000..99999).random())
        rule.onNodeWithTag("record-identify-button").performClick()
        // The fill-species label is shown while no species is set; it disappearing means
        // identification named one.
        val unnamed = app.getString(R.string.fill_species)
        rule.waitUntil(10_000) { rule.onAllNodesWithText(unnamed).fetchSemanticsNodes().isEmpty() }
        assertTrue(rule.onAllNodesWithTag("record-editor-error").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithTag("record-editor-save").performClick()
        rule.waitUntil(10_000) { saved }
        val bird = runBlocking { repository.fetchById(id) }!!.bird
        // The saved species id is the checklist entry for the Latin name that identification
        // filled in.
        assertEquals(app.birdChecklist.exactMatch(bird.latinName!!)?.speciesId, bird.speciesId)
        assertEquals(RecordState.COMPLETE, bird.recordState)
    }
}
