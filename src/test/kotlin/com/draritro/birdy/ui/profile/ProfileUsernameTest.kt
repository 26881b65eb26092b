package com.draritro.birdy.ui.profile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The username on ProfileScreen. A class of its own: the profile DataStore is one instance per
 * process, as on a device, and only the first test of a JVM has it on its own files.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileUsernameTest {

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    private fun waitForText(label: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newUsernameIsTrimmedAndSurvivesANewLoad() {
        var generation by mutableIntStateOf(0)
        rule.setContent { key(generation) { ProfileScreen(onSignOut = {}, onOpenImport = {}) } }
        waitForText("New Birder")

        rule.onNodeWithTag("profile-username").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("  Kingfisher Fan ")
        rule.onNode(hasText(app.getString(R.string.confirm)) and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithTag("profile-username").assertTextEquals("Kingfisher Fan")

        // A fresh screen reads the name back from the profile DataStore, once the save has reached it.
        rule.waitUntil(10_000) { runBlocking { app.profileDataStore.data.first()[USERNAME_KEY] } == "Kingfisher Fan" }
        generation++
        waitForText("Kingfisher Fan")
        rule.onNodeWithTag("profile-username").assertTextEquals("Kingfisher Fan")
    }
}
