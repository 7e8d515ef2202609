package com.bradania.respond

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.bradania.stubs.AppUpdateServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    @Test
    fun start() {
        val scene = System.getProperty("scene")?.takeIf(String::isNotBlank)
        val server = System.getProperty("answer")?.takeIf(String::isNotBlank)?.let { AppUpdateServer.start(File(it)) }
        launch(
            "reset" to System.getProperty("reset", "true").toBoolean(),
            "scene" to scene,
            "language" to System.getProperty("language"),
            "apiBase" to server?.let(AppUpdateServer::base),
        ).use {
            compose.waitUntil(60_000) { compose.texts().isNotEmpty() }
            compose.settle()
            println("== Respond, scene ${scene ?: "none"}:")
            compose.texts().forEach { println("  $it") }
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
