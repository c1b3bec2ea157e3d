package com.zallaro.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.zallaro.remote.data.cloudFor
import com.zallaro.remote.stubs.ComputerStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the program the way this machine can host it: the stand-ins of stubs/ on 127.0.0.1 and
 * MainActivity under Robolectric pointed at them. Prints the text of the first screen and saves it
 * as target/first-screen.png. Run with `mvn -B -o test -Dtest=ProgramStart`; not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp")
class ProgramStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val computer = ComputerStandIn().start()
        val cloud = cloudFor(computer)
        System.setProperty("dimremote.oauth.issuer", cloud.baseUrl)
        System.setProperty("dimremote.oauth.clientId", cloud.clientId)
        System.setProperty("dimremote.manager.url", cloud.baseUrl)
        createManifestProviders()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.autoAdvance = false
            repeat(30) { compose.mainClock.advanceTimeByFrame() }
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("First screen (pair code of the stand-in computer: ${cloud.pairCode}):")
            texts.forEach { println("  $it") }
            val file = File("target/first-screen.png")
            // Drawn straight from the window: the test clock stands still, so no frame comes to capture.
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${file.absolutePath}")
        }
        cloud.stop()
        computer.close()
    }
}
