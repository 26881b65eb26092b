/*
 * Exercises the Profile tab in the running app. Each test goes through openProfile and then checks
 * the update notice, switching the language to Chinese and back, or signing out after confirming.
 * After every test the language follows the system again.
 */
package com.draritro.birdy.ui.profile

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.MainActivity
import com.draritro.birdy.R
import com.draritro.birdy.util.LocaleHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Profile tab inside the whole app: MainActivity started with a stored session. */
@RunWith(RobolectricTestRunner::class)
class ProfileAppTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        rule.waitUntil(15_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in, starts the app and opens the Profile tab. */
    private fun openProfile(): ActivityScenario<MainActivity> {
        signInAtStandIn(app)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The tab bar shows only when a session is stored, and otherwise the login screen comes
        // first, so this wait needs the sign-in above.
        waitFor(hasTestTag("bottom-tab-profile"))
        rule.onNodeWithTag("bottom-tab-profile").performClick()
        waitFor(hasTestTag("profile-screen"))
        return scenario
    }

    /**
     * Runs after every test, including failed ones, and passes a blank tag so the per-app locale
     * set by the language test does not carry into later tests.
     */
    @After
    fun followSystemLanguage() = LocaleHelper.setLanguage("")

    @Test
    fun updateRowShowsTheStandInsRelease() {
        openProfile()
        // The check MainActivity runs on resume finds 2.2.0 above the installed 2.1.0.
        rule.waitUntil(15_000) {
            // The badge sits inside the clickable row, which merges its children's semantics.
            rule.onAllNodes(hasTestTag("profile-update-notice"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        // performScrollTo brings the row into view before the click, because Profile scrolls and
        // the row may start off screen.
        rule.onNodeWithText(app.getString(R.string.update_title)).performScrollTo().performClick()
        waitFor(hasText(app.getString(R.string.update_new_version, "2.2.0")))
    }

    @Test
    fun choosingChineseShowsTheProfileInChinese() {
        val scenario = openProfile()
        rule.onNodeWithText(app.getString(R.string.profile_language)).performScrollTo().performClick()
        // Matching only inside the dialog keeps the click off any other node that shows the same
        // text.
        rule.onNode(hasText("中文") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        // The choice goes through AppCompat's application locales, which currentLocale reads back
        // before any recreation.
        assertEquals("zh", LocaleHelper.currentLocale.language)

        // The system applies the app's stored locale and recreates the activity; Robolectric needs both done by hand.
        RuntimeEnvironment.setQualifiers(AppCompatDelegate.getApplicationLocales().toLanguageTags())
        scenario.recreate()
        waitFor(hasTestTag("bottom-tab-profile"))
        rule.onNodeWithTag("bottom-tab-profile").performClick()
        // Finding the label in Chinese shows that the recreated activity took up the new locale.
        waitFor(hasText("语言"))

        // Back to following the system: the tick is on that choice alone.
        rule.onNodeWithText("语言").performScrollTo().performClick()
        rule.onNode(hasText("跟随系统") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("语言").performScrollTo().performClick()
        // Checking both rows shows the tick moved to the system choice, rather than being added
        // beside Chinese.
        rule.onNode(hasText("✓ 跟随系统") and hasAnyAncestor(isDialog())).assertExists()
        rule.onNode(hasText("✓ 中文") and hasAnyAncestor(isDialog())).assertDoesNotExist()
    }

    @Test
    fun signOutAfterConfirmingReturnsToLogin() {
        openProfile()
        val signOut = app.getString(R.string.profile_sign_out)
        rule.onNodeWithText(signOut).performScrollTo().performClick()
        // The first click opens a confirmation dialog whose button has the same text, and matching
        // inside the dialog presses that button.
        rule.onNode(hasText(signOut) and hasAnyAncestor(isDialog())).performClick()
        waitFor(hasTestTag("login-phone-field"))
        // Signing out must also clear the stored session, so the next start shows the login screen
        // again.
        assertFalse(app.backendSessionStore.isLoggedIn)
        assertEquals(null, app.backendSessionStore.sessionToken)
    }
}
