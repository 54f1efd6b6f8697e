/*
 * THE HOST'S PART of the run: the start command (tools/start.sh). It launches DradarexApplication
 * and MainActivity under Robolectric (the host), with the stub backend and the device stand-ins in
 * place as StubHostPlugin and StubAppComponentFactory set them, waits for the first screen, prints
 * the startup health check's log line and the screen's visible text, writes a screenshot to
 * target/screens/start.png and stops.
 */
package com.dradarex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.dradarex.app.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun visibleText(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun healthLog() = ShadowLog.getLogs().filter { it.tag == "DradarexApplication" && "startup" in it.msg }

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                visibleText().isNotEmpty() && healthLog().isNotEmpty()
            }
            ShadowLog.getLogs().filter { it.tag == "ApiClient" || it.tag == "DradarexApplication" }
                .forEach { println("LOG ${it.tag}: ${it.msg}") }
            println("SCREEN: " + visibleText().joinToString(" | "))
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val out = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("SCREENSHOT: ${out.path} (${bitmap.width}x${bitmap.height})")
            }
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
