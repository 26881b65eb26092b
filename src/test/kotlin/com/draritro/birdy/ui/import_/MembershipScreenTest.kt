/*
 * Checks that MembershipScreen, opened with import progress to be kept, shows purchase as
 * unavailable, says that progress is preserved, and keeps the purchase button disabled.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.draritro.birdy.ui.profile.MembershipScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsPurchaseUnavailableAndNoPurchasePasses() {
        rule.setContent { MembershipScreen(onNavigateUp = {}, preserveImportProgress = true) }
        rule.onNodeWithTag("membership-unavailable").assertExists()
        rule.onNodeWithTag("membership-progress-preserved").assertExists()
        rule.onNodeWithTag("membership-purchase").assertIsNotEnabled()
    }
}
