/*
 * Drives MainActivity under Robolectric and checks the start screen, the sample manuscript and the
 * project list. Each test checks two things together: the texts the Compose tree shows, and the
 * JSON files saved under filesDir/respond/Projects. Each test opens one or more activity scenarios
 * and calls forgetModels between launches. Before acting, it waits in shows until the texts it
 * needs have appeared. popupItem picks menu entries, pasteLetter fills the paste dialog, and files
 * counts saved projects. releaseLaunch lowers the debuggable flag, so a test can check which
 * extras a non-debuggable launch ignores.
 */
package com.bradania.respond

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bradania.respond.android.MainActivity
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/* Jobs 1, 4 and 5: the start, the sample and the library, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartAndLibraryTest {
    /**
     * An empty rule, because the activity is started through ActivityScenario rather than by the
     * rule, while the rule still finds its Compose content for waits and node queries.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs both before and after every test, and the tests call it again between launches within
     * one test.
     */
    @Before @After fun forget() = forgetModels()

    private val sample = "Sample manuscript"
    private val sampleNote = "A sample with an invented letter and document."
    private val emptyTitle = "Answer your reviewers, point by point"

    /**
     * Polls until every given text is on screen at once, in any order. compose.waitUntil throws
     * when the timeout passes, so a missing text fails the test rather than returning false.
     */
    private fun shows(vararg texts: String, timeout: Long = 60_000) =
        compose.waitUntil(timeout) { compose.texts().containsAll(texts.toList()) }

    /**
     * Counts only .json files, so other files in the folder are not counted. listFiles gives null
     * when the folder does not exist yet, and orEmpty turns that into an empty list, so a fresh
     * install counts 0.
     */
    private fun files(): List<File> =
        ApplicationProvider.getApplicationContext<Application>().filesDir.resolve("respond/Projects")
            .listFiles { f -> f.name.endsWith(".json") }.orEmpty().toList()

    /**
     * Restricts the match to nodes inside a popup, so a menu item is not confused with the same
     * text elsewhere, such as the Delete button in the confirm dialog.
     */
    private fun popupItem(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup()))

    /** A launch as a release build makes it: the same extras, without FLAG_DEBUGGABLE. */
    private fun releaseLaunch(vararg extras: Pair<String, Any?>): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Clears only the debuggable bit and keeps the other flags.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val intent = Intent(app, MainActivity::class.java)
        // Only Boolean and String values become extras; any other value, null included, is
        // silently left out of the intent.
        for ((key, value) in extras) when (value) {
            is Boolean -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
        }
        return ActivityScenario.launch(intent)
    }

    /**
     * Expects the add menu to be open already, since the first step picks its popup item.
     */
    private fun pasteLetter(letter: String) {
        popupItem("Paste a letter").performClick()
        compose.onNodeWithTag("ui.paste.text").performTextInput(letter)
        compose.onNodeWithTag("ui.paste.confirm").performClick()
    }

    @Test fun debugExtrasAreHonouredOnADebuggableLaunchOnlyAndBackClosesTheProject() {
        // On this launch the scene extra lands directly on the sample's letter. Pressing back
        // through the dispatcher must return to the list, and the project's note must no longer be
        // shown.
        launch("reset" to true, "scene" to "letter").use { scenario ->
            shows(sample, sampleNote, "Reviewers' letter")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            shows("Manuscripts", sample)
            assertFalse(sampleNote in compose.texts())
        }
        forgetModels()
        // The same reset and scene extras on a non-debuggable launch must not open settings. The
        // app shows the list with the sample closed, and one project file remains.
        releaseLaunch("reset" to true, "scene" to "settings").use {
            shows("Manuscripts", sample)
            // Waiting for idle before the negative checks gives a screen that opens late the
            // chance to appear and fail the assertion.
            compose.waitForIdle()
            assertFalse("Privacy policy" in compose.texts() || sampleNote in compose.texts())
            assertEquals(1, files().size)
        }
        forgetModels()
        // The paste scene opens the paste dialog with a letter already filled in, which contains
        // the text Reviewer 1. The sample project is saved alongside it.
        launch("reset" to true, "scene" to "paste").use {
            shows("Paste a letter", "Split into points")
            compose.onNodeWithTag("ui.paste.text").assert(hasText("Reviewer 1", substring = true))
            assertEquals(1, files().size)
        }
        forgetModels()
        // The start scene shows the empty start screen and, unlike the other scenes, leaves no
        // project file behind.
        launch("reset" to true, "scene" to "start").use {
            shows(emptyTitle)
            compose.waitForIdle()
            assertEquals(0, files().size)
        }
    }

    @Test fun theSampleOpensWithItsMarksAndAgainRatherThanTwice() {
        launch("reset" to true).use {
            shows(emptyTitle)
            compose.onNodeWithTag("ui.start.sample").performClick()
            // Opening the sample must bring its attached document name, its two progress counts
            // and a point label. These show that its marks came with it.
            shows(sample, sampleNote, "Okafor_pollinators_revised.docx", "1 of 4 done", "3 of 11 done", "R2.4")
            compose.onNodeWithContentDescription("Manuscripts").performClick()
            shows("Manuscripts", sample)
            compose.onNodeWithTag("ui.add").performClick()
            // Choosing the sample a second time must reopen the existing project, so the file
            // count stays at one.
            popupItem("Try the sample").performClick()
            shows(sampleNote)
            assertEquals(1, files().size)
        }
    }

    @Test fun projectsListNewestFirstWithProgressSurviveARestartAndGoAfterAConfirm() {
        launch("reset" to true).use {
            shows(emptyTitle)
            compose.onNodeWithTag("ui.start.sample").performClick()
            shows(sampleNote)
            compose.onNodeWithContentDescription("Manuscripts").performClick()
            shows("Manuscripts", sample)
            Thread.sleep(1_100) // updated is kept to the second
            compose.onNodeWithTag("ui.add").performClick()
            pasteLetter("1. The methods need more detail.\n2. The discussion is too long.")
            shows("Split into 2 points from 1 reviewer.")
            compose.onNodeWithContentDescription("Manuscripts").performClick()
            shows("0 of 2 done", "3 of 11 done")
        }
        forgetModels()
        // A launch without reset must load both projects back from disk with their progress.
        launch().use {
            shows(sample, "0 of 2 done", "3 of 11 done")
            // The order must not rest on the file system's: each file keeps its time.
            val newest = files().map { f ->
                val json = Json.parseToJsonElement(f.readText()).jsonObject
                // Each pair is the updated value and the title. maxBy compares the updated values
                // as plain strings, so the newest project is chosen from the saved data.
                val updated = checkNotNull(json["updated"]) { "${f.name} keeps no updated time" }
                updated.jsonPrimitive.content to json["title"]!!.jsonPrimitive.content
            }.maxBy { it.first }.second
            val list = compose.texts()
            // Checks the list from the newest title on: each title is followed by its progress,
            // and the newest project comes first.
            assertEquals(listOf(newest, "0 of 2 done", sample, "3 of 11 done"), list.drop(list.indexOf(newest)))
            // Cancel is tried first and Delete second. On the second pass, the two-file check
            // before the click confirms that Cancel deleted nothing. Only the Delete pass removes
            // the sample.
            for (confirm in listOf("Cancel", "Delete")) {
                compose.onNodeWithText(sample).performTouchInput { longClick() }
                popupItem("Delete").performClick()
                shows("Delete this manuscript? This cannot be undone.")
                assertEquals(2, files().size)
                compose.onNode(hasText(confirm) and hasAnyAncestor(isDialog())).performClick()
            }
            compose.waitUntil(10_000) { sample !in compose.texts() }
            assertEquals(1, files().size)
            // The one file left must be the pasted project, not the sample.
            assertFalse(files().single().readText().contains("\"sample\":true"))
        }
    }

    /**
     * An 800dp-wide window puts the app in the two-pane layout the test name refers to.
     */
    @Config(qualifiers = "w800dp-h600dp")
    @Test fun twoPanesFrom720dpShowTheSelectedProjectBesideTheList() {
        launch("reset" to true).use {
            shows("Manuscripts", emptyTitle)
            compose.onNodeWithTag("ui.start.sample").performClick()
            shows("Manuscripts", sample, sampleNote)
            compose.onNodeWithTag("ui.add").performClick()
            pasteLetter("Reviewer 1\n1. Add a map.")
            // After the paste, the new project is shown beside the list, so the sample's note is
            // gone while the sample still appears in the list.
            shows("Split into 1 point from 1 reviewer.", "Manuscripts", sample, "0 of 1 done")
            assertFalse(sampleNote in compose.texts())
            // Selecting the sample in the list swaps the detail pane back to it and hides the
            // paste summary.
            compose.onNodeWithText(sample).performClick()
            shows(sampleNote, "Okafor_pollinators_revised.docx")
            assertFalse("Split into 1 point from 1 reviewer." in compose.texts())
        }
    }
}
