package com.bradania.respond

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bradania.respond.android.MainActivity
import com.bradania.respond.android.Models
import com.bradania.respond.ui.RespondModel
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Shadows

/*
 * Starting the app the way Android starts it, for the launcher and the tests: a debuggable
 * launch of MainActivity with its extras, then time for the app to settle. And the Word
 * documents the tests hand it.
 */

/** Forgets the process-wide platform and model, as a new process would. */
fun forgetModels() {
    for (name in listOf("platform", "model")) {
        val field = Models::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field.get(Models) as? RespondModel)?.close()
        field.set(Models, null)
    }
    Models.debugLanguage = null
    Models.debugApiBase = null
}

/** Launches MainActivity, debuggable as a debug build is, with [extras] (scene, language, reset, apiBase). */
fun launch(vararg extras: Pair<String, Any?>): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    val intent = Intent(app, MainActivity::class.java)
    for ((key, value) in extras) when (value) {
        is Boolean -> intent.putExtra(key, value)
        is String -> intent.putExtra(key, value)
    }
    return ActivityScenario.launch(intent)
}

/** The texts on the screen, in every window. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/**
 * Lets the app run until three looks in a row, a second apart, see the same texts: a second of
 * real time for the script and file threads, and of the looper's and the frame clock's time for
 * the app's own delays.
 */
fun ComposeTestRule.settle() {
    var shown = texts()
    var same = 0
    while (same < 3) {
        repeat(50) {
            Thread.sleep(20)
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            mainClock.advanceTimeBy(20)
        }
        val now = texts()
        if (now == shown) same++ else same = 0
        shown = now
    }
}

/** A .docx archive of [parts], each a name (word/document.xml, word/comments.xml ...) and its XML. */
fun docx(vararg parts: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
        for ((name, text) in parts) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
}.toByteArray()
