package com.draritro.birdy.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onRoot
import com.draritro.birdy.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the app under Robolectric, its host here: launches MainActivity against the backend's
 * stand-in, waits for the first screen, saves a screenshot and prints the texts on it. Not a test:
 * scripts/start-app.sh runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BirdyHost {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The first screen is the login, or the tab shell when a session is stored.
        rule.waitUntil(20_000) {
            rule.onAllNodesWithTag("login-phone-field").fetchSemanticsNodes().isNotEmpty() ||
                rule.onAllNodesWithTag("bottom-tab-home").fetchSemanticsNodes().isNotEmpty()
        }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("birdy.screenshot", "target/birdy-start.png")).absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        println("The screen shows:")
        val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap { texts(it) }
        texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}

fun main() {
    val result = JUnitCore.runClasses(BirdyHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
