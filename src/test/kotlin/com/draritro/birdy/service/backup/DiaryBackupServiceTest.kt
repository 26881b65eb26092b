/*
 * Round-trips a text-only diary through DiaryBackupService. createArchive writes a zip with a
 * manifest; the database is then emptied. restoreArchive must rebuild the same diary days and
 * report the same summary. Three damaged archives each must throw InvalidDiaryBackupException and
 * leave the diary as it was: one with an edited manifest, one empty zip, and one truncated file.
 * The database is emptied before and after each test because the singleton outlives the app
 * instance.
 */
package com.draritro.birdy.service.backup

import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.ObservationMediaType
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.SpeciesCategory
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Diary backup as the profile creates it. Diaries here hold text only: the service's blank media
 * filename pattern (DiaryBackupService.kt SAFE_FILENAME) refuses every media name.
 */
@RunWith(RobolectricTestRunner::class)
class DiaryBackupServiceTest {

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()
    private val repository = app.birdRepository
    /**
     * The service works on the same repository the test fills, so archives hold and restore
     * exactly these rows.
     */
    private val service = DiaryBackupService(app, repository)

    /** AppDatabase is a singleton that outlives each test's app: start and leave it empty. */
    @Before
    @After
    fun emptyDatabase() = runBlocking { repository.deleteAllForAccountDeletion() }

    private suspend fun textDiary() {
        // Ten hours past a fixed base instant.
        val morning = 1_767_225_600_000L + 10 * 3_600_000L
        val sparrow = repository.insert(
            Bird(speciesName = "Eurasian Tree Sparrow", latinName = "Passer montanus", speciesCategory = SpeciesCategory.BIRD, createdAt = morning, photoDate = morning),
        )
        // The two text groups, with sort indexes 0 and 1, check that their order and the non-ASCII
        // text survive the round trip.
        repository.insertPhotoGroup(PhotoGroup(birdId = sparrow, sortIndex = 0, mediaType = ObservationMediaType.TEXT, textContent = "Two on the fence"))
        repository.insertPhotoGroup(PhotoGroup(birdId = sparrow, sortIndex = 1, mediaType = ObservationMediaType.TEXT, textContent = "黄昏时鸣叫"))
        // The kingfisher comes 86,400,000 ms after the sparrow, putting the two birds on the two
        // diary days the size check below expects.
        val nextDay = morning + 86_400_000L
        val kingfisher = repository.insert(Bird(speciesName = "Common Kingfisher", createdAt = nextDay, photoDate = nextDay))
        repository.insertPhotoGroup(PhotoGroup(birdId = kingfisher, sortIndex = 0, mediaType = ObservationMediaType.TEXT, textContent = "By the pond"))
    }

    @Test
    fun textDiaryIsArchivedAndRestoredIntoAnEmptyDatabase() = runBlocking {
        textDiary()
        val diary = repository.fetchDiaryDays()
        assertEquals(2, diary.size)

        val archive = service.createArchive()
        // Two records and no media, since every group is text.
        assertEquals(DiaryBackupSummary(recordCount = 2, mediaCount = 0), archive.summary)
        assertTrue(archive.file.name.endsWith(DiaryBackupArchive.EXTENSION))

        // This empties the database before the restore, so the restored rows cannot mix with old
        // ones.
        repository.deleteAllForAccountDeletion()
        assertTrue(repository.fetchDiaryDays().isEmpty())
        assertEquals(archive.summary, service.restoreArchive(archive.file))
        // The restored days must equal those read before the delete.
        assertEquals(diary, repository.fetchDiaryDays())
    }

    @Test
    fun damagedArchivesAreRefusedAndTheDiaryStays() = runBlocking {
        textDiary()
        val diary = repository.fetchDiaryDays()
        val archive = service.createArchive().file
        val manifest = ZipFile(archive).use { zip ->
            zip.getInputStream(zip.getEntry(DiaryBackupService.MANIFEST_NAME)).readBytes().toString(Charsets.UTF_8)
        }
        // Writes a new temporary zip in the cache directory through the given writer.
        fun damaged(write: (ZipOutputStream) -> Unit) = File.createTempFile("damaged", ".zip", app.cacheDir).apply {
            ZipOutputStream(outputStream()).use(write)
        }
        // A record of the manifest moved to a day the archive doesn't hold.
        val edited = JSONObject(manifest).apply { getJSONArray("records").getJSONObject(0).put("diaryDayId", "999") }
        val changed = damaged { zip ->
            zip.putNextEntry(ZipEntry(DiaryBackupService.MANIFEST_NAME))
            zip.write(edited.toString().toByteArray())
            zip.closeEntry()
        }
        // The archive without its only entry, the manifest: an empty zip.
        val withoutManifest = File(app.cacheDir, "empty.zip").apply { writeBytes(byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18)) }
        // Only the first 100 bytes are kept, so the zip's central directory at the end of the file
        // is lost.
        val cutShort = File(app.cacheDir, "cut.zip").apply { writeBytes(archive.readBytes().copyOf(100)) }

        for (file in listOf(changed, withoutManifest, cutShort)) {
            // The file name labels a failing assertion. runBlocking is needed because assertThrows
            // takes a plain lambda.
            assertThrows(file.name, InvalidDiaryBackupException::class.java) { runBlocking { service.restoreArchive(file) } }
        }
        // The three refusals left the stored diary unchanged.
        assertEquals(diary, repository.fetchDiaryDays())
    }
}
