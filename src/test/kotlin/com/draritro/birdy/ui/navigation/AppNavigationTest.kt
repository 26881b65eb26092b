/*
 * Drives the whole app from MainActivity. The test clears stored records, saves one kingfisher
 * record and signs in through the login screen with the SMS code the backend logged. It then
 * visits the guide, profile and home tabs, opens the saved record from the day card and returns
 * with back. Each step waits on a test tag first, because screens appear asynchronously.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.MainActivity
import com.draritro.birdy.R
import com.draritro.birdy.service.backend.smsCode
import com.draritro.birdy.ui.detail.saveBird
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The whole app from MainActivity: login with the stand-in's code, the tabs, a diary record and back. */
@RunWith(RobolectricTestRunner::class)
class AppNavigationTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Polls the merged semantics tree until at least one node carries the tag, and fails after 15
     * seconds.
     */
    private fun waitForTag(tag: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun logInThenReachEachTabAndARecord() {
        val app = ApplicationProvider.getApplicationContext<BirdyApp>()
        val now = System.currentTimeMillis()
        // Clearing first leaves no records from earlier runs, and the id that saveBird returns
        // names the card tapped later.
        runBlocking { app.birdRepository.deleteAllForAccountDeletion() }
        val recordId = app.saveBird("Common Kingfisher", "普通翠鸟", "Alcedo atthis", now)
        ActivityScenario.launch(MainActivity::class.java)

        waitForTag("login-phone-field")
        rule.onNodeWithTag("login-phone-field").performTextInput("13800138101")
        rule.onNodeWithTag("login-consent-checkbox").performClick()
        rule.onNodeWithTag("login-send-code").performClick()
        waitForTag("login-code-field")
        // smsCode reads the last line for this phone in stubs/.run/stub.log, so it needs the +86
        // form of the number typed above.
        val code = smsCode("+8613800138101")
        // The code field carries the tag login-verify-code, as the screen has it.
        rule.onNodeWithTag("login-verify-code").performTextInput(code)
        rule.onNodeWithText(app.getString(R.string.login_verify_code)).performClick()

        waitForTag("bottom-tab-home")
        rule.onNodeWithTag("bottom-tab-guide").performClick()
        waitForTag("guide-search-field")
        rule.onNodeWithTag("bottom-tab-profile").performClick()
        // Waiting for the guide field to disappear confirms that the profile tab replaced the
        // guide screen before home is tapped.
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("guide-search-field").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("bottom-tab-home").performClick()

        waitForTag("date-card")
        rule.onNodeWithTag("date-card").performClick()
        waitForTag("observation-record-card-$recordId")
        rule.onNodeWithTag("observation-record-card-$recordId").performClick()
        waitForTag("record-observation-info")
        // The record card must show again after back, which shows the diary list was kept beneath
        // the record screen.
        Espresso.pressBack()
        waitForTag("observation-record-card-$recordId")
    }
}
