package com.example.onehealth

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the backend stand-in, points the app's server setting at
 * it, launches MainActivity under Robolectric, prints the texts of the first screen and saves a
 * screenshot to target/start-screen.png, at a common phone size (411x891 dp). Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    // The rule starts MainActivity when the test runs; the backend stand-in is its server by then.
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>().also { println("Backend stand-in: ${startBackend()}") }

    @Test
    fun start() {
        // The first screen is the one after the splash (the splash shows the logo and no text).
        app.mainClock.advanceTimeBy(1_000)
        app.waitUntil(20_000) {
            app.onAllNodesWithContentDescription("OneHealth · All Your Health, One App").fetchSemanticsNodes().isEmpty()
        }
        println("First screen:")
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val png = File("target/start-screen.png")
        app.runOnUiThread {
            val root = app.activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${png.absolutePath}")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
