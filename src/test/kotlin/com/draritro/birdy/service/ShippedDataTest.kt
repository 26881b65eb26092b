/*
 * Reads the shipped species checklist, guide and province data through the app's own parsers and
 * checks known entries. A broken asset or parser fails here.
 */
package com.draritro.birdy.service

import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.location.OfflineProvinceResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shipped checklist, guide and province data, read through the app's own parsers. */
@RunWith(RobolectricTestRunner::class)
class ShippedDataTest {

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    @Test
    fun checklistFindsKingfisherByLatinNameAndPinyin() {
        val kingfisher = app.birdChecklist.exactMatch("Alcedo atthis")
        assertEquals("普通翠鸟", kingfisher?.chineseName)
        assertNotNull(kingfisher?.speciesId)
        // Exact matching ignores case and the doubled space in this query.
        assertEquals("Alcedo atthis", app.birdChecklist.exactMatch("alcedo  ATTHIS")?.latinName)
        // Pinyin initials match, as "ptcn" does for 普通翠鸟; the next line matches the full pinyin of
        // 麻雀.
        assertTrue(app.birdChecklist.search("ptcn").any { it.latinName == "Alcedo atthis" })
        assertTrue(app.birdChecklist.search("maque").any { it.latinName == "Passer montanus" })
    }

    @Test
    fun searchPrefersDirectNameMatchesAndIgnoresBlankQueries() {
        assertEquals(emptyList<ChecklistSpecies>(), app.birdChecklist.search("  "))
        assertEquals("Passer montanus", app.birdChecklist.search("Passer").first().latinName)
    }

    @Test
    fun guideHasSummariesInBothLanguages() {
        // The lookup here is by Latin name alone.
        val entry = app.birdGuide.lookup("Alcedo atthis", null)
        assertTrue(entry?.summaryZh?.isNotBlank() == true)
        assertTrue(entry?.summaryEn?.isNotBlank() == true)
        // The Chinese name alone must resolve to the same entry as the Latin name.
        assertEquals(entry, app.birdGuide.lookup(null, "普通翠鸟"))
    }

    @Test
    fun provinceResolverNamesTheProvinceOfAPointInside() {
        val resolver = OfflineProvinceResolver.fromAssets(app)
        // A point inside the CN-BJ polygon resolves to that polygon's code.
        assertEquals("CN-BJ", resolver.resolve(39.9, 116.4))
        // Far from every shipped polygon, the answer is the country.
        assertEquals("CN", resolver.resolve(0.0, 0.0))
    }
}
