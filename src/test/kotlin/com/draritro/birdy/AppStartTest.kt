/*
 * Runs under Robolectric to check two things: the manifest's application class starts, and a
 * stored bird with one photo is read back through its day's range. Each test begins by emptying
 * the database, because its instance is shared across tests in the JVM.
 */
package com.draritro.birdy

import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.util.DateFormatters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    /** The database outlives a test in this JVM (a static instance): start from an empty diary. */
    @Before
    fun emptyDiary() = runBlocking { app.birdRepository.deleteAllForAccountDeletion() }

    @Test
    fun applicationStartsFromTheManifest() {
        assertSame(app, BirdyApp.instance)
    }

    @Test
    fun recordWithPhotoIsReadBackByItsDay() = runBlocking {
        val repository = app.birdRepository
        // Ten hours past a fixed base instant. The day range below is computed from this same
        // value, so the record lies inside that range in any time zone.
        val observedAt = 1_767_225_600_000L + 10 * 3_600_000L
        val id = repository.insert(
            Bird(
                speciesName = "Eurasian Tree Sparrow",
                chineseName = "麻雀",
                latinName = "Passer montanus",
                speciesCategory = SpeciesCategory.BIRD,
                createdAt = observedAt,
                photoDate = observedAt,
            ),
        )
        // The photo links to the group's id, and the group links to the bird's id.
        val groupId = repository.insertPhotoGroup(PhotoGroup(birdId = id, sortIndex = 0))
        repository.insertBirdPhoto(BirdPhoto(photoGroupId = groupId, assetIdentifier = "p1", sortIndex = 0))

        val day = repository.fetchByDate(DateFormatters.startOfDay(observedAt), DateFormatters.endOfDay(observedAt))
        assertEquals(listOf(id), day.map { it.bird.id })
        assertEquals(listOf("p1"), day.single().photoGroups.single().photos.map { it.assetIdentifier })
        // With the database emptied first, the one record makes one diary day holding one record.
        assertEquals(1, repository.fetchDiaryDays().single().records.size)
    }
}
