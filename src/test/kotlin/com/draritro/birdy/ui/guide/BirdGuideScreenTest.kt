/*
 * Checks that the bird guide screen, opened for a Latin name without a session, offers a retry
 * control. After signing in, a retry must load the encyclopedia entry, with its English name,
 * Latin name and a summary text inside the article's node. Waits run up to sixty seconds because
 * the entry is fetched over the backend.
 */
package com.draritro.birdy.ui.guide

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.backend.signIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BirdGuideScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    /**
     * True once any node carries the tag; used with waitUntil because the screen loads
     * asynchronously.
     */
    private fun shown(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun encyclopediaOffersRetryWhenUnavailableThenShowsTheEntry() {
        // Without a session the fetch fails (authentication_required), as when the service is down.
        rule.setContent { BirdGuideScreen(latinName = "Alcedo atthis", onNavigateUp = {}) }
        rule.waitUntil(60_000) { shown("bird-guide-retry") }

        // Signing in only affects the next fetch, so the retry below is needed to reload.
        signIn(app, "13800138091")
        rule.onNodeWithTag("bird-guide-retry").performClick()
        rule.waitUntil(60_000) { shown("bird-guide-encyclopedia") }
        // Limits the text matches to nodes inside the article, so the same names elsewhere on
        // screen don't satisfy them.
        val inArticle = hasAnyAncestor(hasTestTag("bird-guide-encyclopedia"))
        rule.onNode(hasText("Common Kingfisher") and inArticle).assertExists()
        rule.onNode(hasText("Alcedo atthis") and inArticle).assertExists()
        // The stand-in's overview is the guide summary.
        rule.onNode(hasText("小巧的翠鸟", substring = true) and inArticle).assertExists()
    }
}
