package com.bradania.respond

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bradania.respond.android.MainActivity
import com.bradania.stubs.AppUpdateServer
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/*
 * The start: launches MainActivity as Android does, on a debuggable launch with the extras
 * scene, language and reset (-Dscene, -Dlanguage, -Dreset), and with apiBase pointed at the
 * app-update stand-in serving -Danswer when it is given. It prints the texts on the screen and,
 * where Robolectric's native graphics load (-Drobolectric.graphicsMode=NATIVE), writes a PNG of
 * the window to target/. A launcher, not a test: it asserts nothing and `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun start() {
        val scene = System.getProperty("scene")?.takeIf(String::isNotBlank)
        val server = System.getProperty("answer")?.takeIf(String::isNotBlank)?.let { AppUpdateServer.start(File(it)) }
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("reset", System.getProperty("reset", "true").toBoolean())
            .putExtra("scene", scene)
            .putExtra("language", System.getProperty("language"))
            .putExtra("apiBase", server?.let(AppUpdateServer::base))
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitUntil(60_000) { texts().isNotEmpty() }
            // Settled once three looks a second apart in a row see the same texts.
            var shown = texts()
            var same = 0
            while (same < 3) {
                // A second of real time for the script and file threads, and of the looper's and
                // the frame clock's time for the app's own delays.
                repeat(50) {
                    Thread.sleep(20)
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                    compose.mainClock.advanceTimeBy(20)
                }
                val now = texts()
                if (now == shown) same++ else same = 0
                shown = now
            }
            println("== Respond, scene ${scene ?: "none"}:")
            shown.forEach { println("  $it") }
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                val png = File("target/start-${scene ?: "none"}.png")
                it.onActivity { activity ->
                    val window = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                    window.draw(Canvas(bitmap))
                    png.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                }
                println("== window: $png")
            }
        }
        server?.stop(0)
    }
}
