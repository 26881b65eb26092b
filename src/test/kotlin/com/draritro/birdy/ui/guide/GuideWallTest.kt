/*
 * Drives GuideScreen under Robolectric with a GuideViewModel from the same factory the Birds tab
 * uses. The tests cover search, leaving the wall and coming back, the bundled pictures of
 * recommended species, and wall choices that a new view model reads back. Each test seeds records
 * on the shared app through saveBird, sets the composable content, then polls the semantics tree
 * with waitUntil, because the model loads and searches asynchronously. Records are wiped before
 * and after every test, since the repository's store is shared across tests.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.ui.detail.saveBird
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bird wall as the Birds tab builds it: GuideScreen over the factory's GuideViewModel. */
@RunWith(RobolectricTestRunner::class)
class GuideWallTest {

    /**
     * Hosts each test's composable content; setContent can be called only once per test.
     */
    @get:Rule
    val rule = createComposeRule()

    /**
     * The Robolectric application. The tests reach its repository, guide, checklist and image
     * cache directly.
     */
    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    /** Built as the Birds tab builds it, from the saved wall choices. */
    private fun factory() =
        GuideViewModel.Factory(app.birdRepository, app.birdGuide, app.birdChecklist, readSavedGuideFilters(app))

    /** The app's database outlives each test's BirdyApp: start and leave it without records. */
    @Before
    @After
    fun clearRecords() = runBlocking { app.birdRepository.deleteAllForAccountDeletion() }

    /**
     * True when at least one node carries the tag. Fetching all nodes avoids the failure that a
     * single-node lookup raises when none match or several do.
     */
    private fun shown(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /**
     * "ptc" is meant to match the kingfisher through the initials of its Chinese name and leave
     * the mallard out. "mallard" is meant to match the other species through its English name.
     */
    @Test
    fun searchFindsRecordedSpeciesByPinyinInitialsAndEnglishName() {
        val now = System.currentTimeMillis()
        app.saveBird("Common Kingfisher", "普通翠鸟", "Alcedo atthis", now)
        app.saveBird("Mallard", "绿头鸭", "Anas platyrhynchos", now)
        // Collects what GuideScreen passes to its first callback, the open-species action.
        val opened = mutableListOf<String>()
        rule.setContent { GuideScreen({ opened += it }, {}, viewModel(factory = factory()), {}) }

        val search = rule.onNodeWithTag("guide-search-field")
        // The first query. The wait below asserts that the kingfisher is in the list and the
        // mallard is not.
        search.performTextInput("ptc")
        // Until the search settles the list may still hold the previous results.
        rule.waitUntil(60_000) { shown("guide-species-Alcedo atthis") && !shown("guide-species-Anas platyrhynchos") }

        // performTextInput appends, so the field is cleared first; otherwise the query would
        // become "ptcmallard".
        search.performTextClearance()
        search.performTextInput("mallard")
        rule.waitUntil(60_000) { shown("guide-species-Anas platyrhynchos") && !shown("guide-species-Alcedo atthis") }
        // A search result opens its species summary under the checklist Latin name.
        rule.onNodeWithTag("guide-species-Anas platyrhynchos").performClick()
        // Exactly one entry, the Latin name, shows that the click reached the callback once.
        assertEquals(listOf("Anas platyrhynchos"), opened)
    }

    /**
     * Opening a species removes the wall from composition. Once the wall is restored, its hero
     * must still open the life list.
     */
    @Test
    fun afterASpeciesIsOpenedAndLeftTheHeroOpensTheLifeListAgain() {
        val now = System.currentTimeMillis()
        app.saveBird("Common Kingfisher", null, "Alcedo atthis", now)
        // The wall leaves the screen while the summary is open, as the Birds tab's navigation does.
        var wallShown by mutableStateOf(true)
        // Set by GuideScreen's second callback, the life-list action.
        var lifeListOpened = false
        rule.setContent {
            // Obtained outside the condition, so the same GuideViewModel is passed to the wall
            // when it returns.
            val model: GuideViewModel = viewModel(factory = factory())
            if (wallShown) GuideScreen({ wallShown = false }, { lifeListOpened = true }, model, {})
        }
        // The hero counts the kingfisher once the wall has loaded; its tile stands further down.
        rule.waitUntil(60_000) { rule.onAllNodesWithText(app.getString(R.string.guide_collected_count, 1)).fetchSemanticsNodes().isNotEmpty() }
        // The tile lies below the hero, so the wall is scrolled until the tile is in the tree and
        // can be clicked.
        rule.onNodeWithTag("guide-wall").performScrollToNode(hasTestTag("guide-species-Alcedo atthis"))
        rule.onNodeWithTag("guide-species-Alcedo atthis").performClick()
        rule.onNodeWithTag("guide-species-Alcedo atthis").performClick()
        rule.waitForIdle()
        // The open callback set wallShown to false, which removed GuideScreen from composition.
        assertTrue(!wallShown)

        // Restores the wall with the model it had before.
        wallShown = true
        // Waits for the hero tag to appear again after recomposition.
        rule.waitUntil(10_000) { shown("guide-hero") }
        rule.onNodeWithTag("guide-hero").performClick()
        assertTrue(lifeListOpened)
    }

    /**
     * Every species in the cold-start catalog must come back as a locked item, and each must have
     * a bundled picture that the image cache decodes at size 320.
     */
    @Test
    fun recommendedSpeciesHaveTheirBundledPicture() = runBlocking {
        val recommended = GuideColdStartCatalog.lockedItems(app.birdChecklist)
        assertEquals(GuideColdStartCatalog.species.size, recommended.size)
        // The Latin name is the assertion message, so a failure names the species. The !! fails
        // the test if an item has no asset id.
        recommended.forEach { assertNotNull(it.latinName, app.imageCache.loadBitmap(it.representativeAssetId!!, 320)) }
    }

    /**
     * Picks density, sort and visibility on the filters sheet. A fresh GuideViewModel, built
     * outside Compose, must then see those choices through readSavedGuideFilters.
     */
    @Test
    fun wallChoicesSurviveANewViewModel() {
        rule.setContent { GuideScreen({}, {}, viewModel(factory = factory()), {}) }
        rule.onNodeWithTag("guide-filters-button").performClick()
        rule.onNodeWithText("Large").performClick()
        rule.onNodeWithText("Taxonomy").performClick()
        rule.onNodeWithTag("guide-visibility-option-recorded_only").performClick()
        // Lets the filter writes settle before a new factory reads the saved choices.
        rule.waitForIdle()

        // A separate ViewModelStore gives a new GuideViewModel rather than the one the screen
        // holds.
        val store = ViewModelStore()
        assertEquals(
            GuideFilterState(
                density = GuideWallDensity.LARGE,
                sortMode = GuideWallSortMode.TAXONOMY,
                speciesVisibility = GuideSpeciesVisibility.RECORDED_ONLY,
            ),
            ViewModelProvider(store, factory())[GuideViewModel::class.java].filterState.value,
        )
        // Clearing the store clears the model, so it does not linger past the test.
        store.clear()
    }
}
