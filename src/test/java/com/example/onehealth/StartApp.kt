package com.example.onehealth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.security.SecureBackendPreferences
import java.io.File
import androidx.startup.InitializationProvider
import org.junit.Rule
import org.robolectric.Robolectric
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the backend stand-in, points the app's server setting at
 * it, launches MainActivity under Robolectric, prints the texts of the first screen and saves a
 * screenshot to target/start-screen.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Android starts the app's declared providers (WorkManager's initializer); Robolectric leaves that to the caller.
                Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.onehealth.androidx-startup")
                val url = BackendServer.start()
                SecureBackendPreferences.get(ApplicationProvider.getApplicationContext<Context>())
                    .edit().putString("url", url).commit()
                println("Backend stand-in: $url")
                base.evaluate()
            }
        }
    }.around(app)

    @Test
    fun start() {
        app.mainClock.advanceTimeBy(1_000)
        app.waitForIdle()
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
