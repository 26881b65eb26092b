/*
 * Tests the import flow with generated JPEGs. Through ImportScreen it covers duplicate skipping,
 * burst grouping, identifying and saving on the photos' capture day, and the daily identification
 * limit. It also drives ImportViewModel directly with a held identification service, to check that
 * a deleted row stays deleted. The screen tests compose with a list of URIs and use await, which
 * also runs the main looper, to wait for buttons to enable or texts to appear. They then save all
 * and read the records back for the day the screen reports. Native graphics mode lets bitmaps be
 * encoded and decoded.
 */
package com.draritro.birdy.ui.import_

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.model.RecordState
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.service.backend.waitOnMainLooper
import com.draritro.birdy.service.identification.BirdIdentificationService
import com.draritro.birdy.service.identification.IdentificationResult
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImportScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()
    /**
     * Set by the screen's pending-import callback to the day of the saved records; saveAll waits
     * for it.
     */
    private var openedDay: Long? = null

    private fun openImport(uris: List<Uri>) = rule.setContent {
        ImportScreen(onBackClick = {}, onOpenPendingImport = { openedDay = it }, selectedUris = uris)
    }

    /**
     * The assertion throws until the node exists and is enabled; runCatching turns it into a
     * condition that can be retried.
     */
    private fun awaitEnabled(node: () -> SemanticsNodeInteraction) =
        rule.await { runCatching { node().assertIsEnabled() }.isSuccess }

    /**
     * Saves every row and returns the day that was passed to onOpenPendingImport.
     */
    private fun saveAll(): Long {
        rule.onNodeWithTag("import-save-all").performClick()
        rule.await(10_000) { openedDay != null }
        return openedDay!!
    }

    @Test
    fun secondIdenticalPhotoIsSkippedAsAlreadyImported() {
        val photo = jpeg(app, "photo", Color.rgb(30, 110, 180), "2025:05:02 12:00:00")
        // A byte-identical copy under another name, so only its content can match it to the first
        // photo.
        val copy = Uri.fromFile(File(photo.path!!).copyTo(File(app.cacheDir, "copy.jpg")))
        openImport(listOf(photo, copy))
        // Exactly one of the two tiles must be marked as already imported.
        rule.await { rule.onAllNodesWithText(app.getString(R.string.already_imported)).fetchSemanticsNodes().size == 1 }
        assertEquals(2, rule.onAllNodesWithTag("import-tile").fetchSemanticsNodes().size)

        awaitEnabled { rule.onNodeWithTag("import-save-all") }
        val saved = recordsOnDayOf(app, saveAll())
        // Only one photo reaches the saved record.
        assertEquals(1, saved.single().photoGroups.single().photos.size)

        // A later import of the same photo finds it in the journal.
        val again = ImportViewModel(app.birdRepository, app.identificationService, app.photoImportService)
        again.processSelectedPhotos(listOf(photo))
        // The wait ends once the model reports every selected photo as a duplicate.
        rule.await { again.allDeduplicated }
    }

    @Test
    fun importsPhotosAndABurstIdentifiesAndSavesThemOnTheirDay() {
        // Identification goes through the backend, so a session is needed.
        signIn(app)
        openImport(
            listOf(
                jpeg(app, "a", Color.rgb(200, 40, 40), "2025:05:03 12:00:00"),
                jpeg(app, "b", Color.rgb(40, 200, 40), "2025:05:03 12:05:00"),
                // Two frames under BurstGrouper's 3 s apart: one row, one record.
                jpeg(app, "burst1", Color.rgb(40, 40, 200), "2025:05:03 12:10:00"),
                jpeg(app, "burst2", Color.rgb(200, 200, 40), "2025:05:03 12:10:02"),
            ),
        )
        awaitEnabled { rule.onNodeWithTag("import-identify-all") }
        // Four photos give three tiles, because the two burst frames share one.
        assertEquals(3, rule.onAllNodesWithTag("import-tile").fetchSemanticsNodes().size)

        rule.onNodeWithTag("import-identify-all").performClick()
        // The progress text is the organized label followed by 3/3 once all three rows are done.
        val organized = "${app.getString(R.string.organized)} 3/3"
        rule.await(30_000) { rule.onAllNodesWithText(organized).fetchSemanticsNodes().isNotEmpty() }

        val day = saveAll()
        // Saved on the EXIF capture day, not on the day of the import.
        assertEquals(LocalDate.of(2025, 5, 3), dayOf(day))
        val records = recordsOnDayOf(app, day)
        assertTrue(records.all { it.bird.recordState == RecordState.COMPLETE && it.bird.speciesName != "Unidentified" })
        // The sorted photo counts: two single photos and one record holding both burst frames.
        assertEquals(listOf(1, 1, 2), records.map { it.photoGroups.single().photos.size }.sorted())
    }

    @Test
    fun identificationPastTheDailyLimitShowsTheQuotaBannerAndSavesADraft() {
        signIn(app)
        // Sets the client's counter for today to 100 used, the limit, so the next identification
        // is refused.
        app.getSharedPreferences("client_daily_identification_usage", Context.MODE_PRIVATE).edit()
            .putString("day", LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()).putInt("used", 100).commit()
        openImport(listOf(jpeg(app, "limited", Color.rgb(120, 60, 160), "2025:05:04 12:00:00")))
        awaitEnabled { rule.onNodeWithTag("import-identify-all") }
        rule.onNodeWithTag("import-identify-all").performClick()
        rule.await { rule.onAllNodesWithTag("import-quota-banner").fetchSemanticsNodes().isNotEmpty() }

        val bird = recordsOnDayOf(app, saveAll()).single().bird
        // The refused photo is still saved, as an unidentified draft.
        assertEquals("Unidentified" to RecordState.DRAFT, bird.speciesName to bird.recordState)
    }

    @Test
    fun aRowDeletedWhileItIsIdentifiedStaysDeleted() {
        // Kept open, so identification stays in progress while a row is deleted.
        val answer = CompletableDeferred<IdentificationResult>()
        // An identification service that answers only once the deferred completes.
        val service = object : BirdIdentificationService {
            override suspend fun identify(bitmap: Bitmap) = answer.await()
        }
        val photos = listOf(
            jpeg(app, "dropped", Color.rgb(90, 140, 60), "2025:05:05 12:00:00"),
            jpeg(app, "kept", Color.rgb(60, 90, 140), "2025:05:05 12:10:00"),
        )
        // Loads the native decoder on the test thread before the app decodes on a background one.
        BitmapFactory.decodeFile(photos[0].path)
        // A model without a screen; its progress is polled with waitOnMainLooper.
        val model = ImportViewModel(app.birdRepository, service, app.photoImportService, app.imageCache)
        model.processSelectedPhotos(photos)
        waitOnMainLooper { model.results.value.count { it.status == ImportRowStatus.READY } == 2 }
        model.identifyAllReady()
        // Both rows wait on the same deferred.
        waitOnMainLooper { model.results.value.all { it.status == ImportRowStatus.IDENTIFYING } }
        // Rows are in selection order, so the first is the one that gets deleted.
        val (dropped, kept) = model.results.value.map { it.id }
        model.deletePending(dropped)
        // One answer completes both pending calls.
        answer.complete(IdentificationResult("Mallard", "绿头鸭", "Anas platyrhynchos", 0.9, "test", SpeciesCategory.BIRD))
        // Results are written back in row order, so the first row's is in once the second is.
        waitOnMainLooper { model.results.value.first { it.id == kept }.status == ImportRowStatus.IDENTIFIED }
        // The late answer must not bring the deleted row back.
        assertEquals(ImportRowStatus.DELETED, model.results.value.first { it.id == dropped }.status)
    }
}
