/*
 * Works on the sample project opened straight at its letter: pasting and clearing rounds of
 * reviewer letters, the project menu's rename, open document, read again and delete, and copying
 * the response table. Each test relaunches with reset, waits for the letter screen and settles,
 * then taps controls by their visible text and reads the stored project JSON to check what was
 * saved. project() expects exactly one project file and fails when there are none or several.
 * Models are forgotten before and after each test.
 */
package com.bradania.respond

import android.app.Activity
import android.app.Application
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 8–10 on the sample, opened at its letter: rounds, the project menu, the response table. */
@RunWith(RobolectricTestRunner::class)
class RoundsAndMenuTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit creates a new instance for each test method, so this context is taken once per test.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before @After
    fun fresh() = forgetModels()

    /**
     * The scene extra opens the sample at its letter and skips the start screen; settle lets
     * loading and saving finish before any check reads the disk.
     */
    private fun openSample() = launch("reset" to true, "scene" to "letter").also {
        compose.waitUntil(60_000) { "Reviewers' letter" in compose.texts() }
        compose.settle()
    }

    /**
     * The folder is expected to exist once the sample is open; if it is missing, listFiles returns
     * null and the !! fails the test here.
     */
    private val projects get() = File(app.filesDir, "respond/Projects").listFiles { f -> f.name.endsWith(".json") }!!

    /** The one project as stored on disk. */
    private fun project(): JsonObject = Json.parseToJsonElement(projects.single().readText()).jsonObject
    /**
     * Throws when the field is absent or is not a primitive, which fails the test at the read.
     */
    private fun field(name: String) = project()[name]!!.jsonPrimitive.content

    private fun tap(text: String, scroll: Boolean = false, dialog: Boolean = false) {
        // Only clickable nodes with that text match. The dialog option tells a confirm button
        // apart from the button with the same label that opened the dialog.
        var node = hasText(text) and hasClickAction()
        if (dialog) node = node and hasAnyAncestor(isDialog())
        compose.onNode(node).apply { if (scroll) performScrollTo() }.performClick()
        // Lets the effects of the tap run before the caller checks anything.
        compose.waitForIdle()
    }

    private fun menu(item: String) {
        // Opens the project's More menu, then taps the item by its text.
        compose.onNodeWithTag("ui.project.more").performClick()
        tap(item)
    }

    private fun paste(letter: String) {
        // Expects the paste screen to be open already; settle makes sure the new round is saved
        // before any check reads it.
        compose.onNodeWithTag("ui.paste.text").performTextInput(letter)
        compose.onNodeWithTag("ui.paste.confirm").performClick()
        compose.settle()
    }

    @Test
    fun roundsArePastedClearedAndReplaced() {
        openSample().use {
            tap("Paste another round", scroll = true)
            assertTrue("Paste the next round" in compose.texts())
            compose.onNodeWithTag("ui.paste.confirm").assertIsNotEnabled()
            paste("Reviewer 1\n1. The new Figure 2 still lacks units.")
            // The pasted letter is stored as a second round, after the sample's first.
            assertTrue("# Round 2" in field("points") && "The new Figure 2 still lacks units." in field("points"))
            assertTrue(compose.texts().containsAll(listOf("Round 1", "Round 2", "Split into 1 point from 1 reviewer.")))

            // The menu's Paste opens the same next-round screen, so this paste becomes round 3.
            menu("Paste")
            paste("Reviewer 1\n1. Thank you, this is resolved.")
            assertTrue("# Round 3" in field("points"))

            // The first tap opens a confirmation dialog and the second confirms inside it.
            tap("Clear letter", scroll = true)
            tap("Clear letter", dialog = true)
            compose.settle()
            // Clearing removes every round heading, but the next check shows that the document's
            // comments are kept.
            assertFalse("# Round" in field("points"))
            assertTrue("the document's comments stay", project()["comments"]!!.jsonArray.isNotEmpty())

            // After clearing, the letter screen has its own paste button. What is pasted there
            // starts again at round 1, with no trace of the earlier rounds or of the sample
            // letter.
            compose.onNodeWithTag("ui.letter.paste").performScrollTo().performClick()
            paste("Reviewer 1\n1. A fresh letter.")
            val points = field("points")
            assertTrue("# Round 1" in points && "A fresh letter." in points)
            assertFalse("# Round 2" in points || "Sampling effort" in points)
        }
    }

    @Test
    fun projectMenuRenamesReadsItsDocumentAgainAndDeletes() {
        // Written before the launch; its name without .docx is expected as the document name.
        val doc = File(app.filesDir, "review.docx").apply { writeBytes(docx("Define the acronym SEM.")) }
        openSample().use { scenario ->
            menu("Rename")
            // The spaces around the new title are expected to be trimmed before it is stored.
            compose.onNodeWithTag("ui.rename.text").performTextReplacement("  Revision 2  ")
            tap("Rename")
            compose.settle()
            assertEquals("Revision 2", field("title"))
            assertTrue("Revision 2" in compose.texts())

            // Opening from the menu starts a picker for a result, which is answered at once with
            // RESULT_OK and the file's uri.
            fun pick(file: File) {
                menu("Open document")
                scenario.onActivity { activity ->
                    val picker = shadowOf(activity).nextStartedActivityForResult
                    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
                    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
                compose.settle()
            }
            pick(doc)
            assertEquals("review", field("documentName"))
            assertEquals(Uri.fromFile(doc).toString(), field("documentLocation"))
            assertTrue(compose.texts().containsAll(listOf("Comments read from the document.", "Define the acronym SEM.")))

            // Rewriting the same file and reading again must replace the stored comments rather
            // than add to them, so a single comment remains.
            doc.writeBytes(docx("Also define ANOVA."))
            tap("Read again", scroll = true)
            compose.settle()
            val comments = project()["comments"]!!.jsonArray
            assertEquals("Also define ANOVA.", comments.single().jsonObject["text"]!!.jsonPrimitive.content)

            // With the file gone, reading again shows a not-found message and leaves the stored
            // comments unchanged.
            doc.delete()
            tap("Read again", scroll = true)
            compose.settle()
            assertTrue("The document can no longer be found. Open it again." in compose.texts())
            assertEquals(comments, project()["comments"])

            // An unreadable pick shows its message but keeps both the stored comments and the
            // earlier document location.
            pick(File(app.filesDir, "notes.docx").apply { writeText("not a Word document") })
            assertTrue("This document could not be read. Choose a Word document (.docx)." in compose.texts())
            assertEquals(comments, project()["comments"])
            assertEquals(Uri.fromFile(doc).toString(), field("documentLocation"))

            // Deleting the only project removes its file and returns the app to the start screen.
            menu("Delete")
            tap("Delete", dialog = true)
            compose.settle()
            assertTrue(projects.isEmpty())
            assertTrue("Answer your reviewers, point by point" in compose.texts())
        }
    }

    @Test
    fun copiesTheResponseTableAsTextAndHtmlWithAPassingMark() {
        openSample().use {
            val clipboard = app.getSystemService(ClipboardManager::class.java)!!
            // One clip is expected to hold both plain text (tab-separated, with a header row) and
            // an HTML table.
            compose.onNodeWithTag("ui.table.copy").performScrollTo().performClick()
            assertTrue("Copied" in compose.texts())
            // The clip may be set after the click returns, hence the wait.
            compose.waitUntil(10_000) { clipboard.primaryClip != null }
            val clip = clipboard.primaryClip!!
            assertTrue(clip.description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
            val text = clip.getItemAt(0).text.toString()
            val html = clip.getItemAt(0).htmlText
            assertTrue(text.startsWith("Point\tWhere\tComment\tStatus\tAnswer\n"))
            assertTrue("R1.2\tp. 5, ll. 112–118\tSampling effort differs" in text && "Alex Chen\t" in text)
            assertTrue(html.startsWith("<table") && "<th>Point</th>" in html && "<td>R1.2</td>" in html)
            // The Copied notice is expected to go away on its own; settle waits until the texts
            // stop changing.
            compose.settle()
            assertFalse("Copied" in compose.texts())
        }
    }

    /** A Word document holding one comment, [text], anchored to a word of its body. */
    private fun docx(text: String): ByteArray {
        // This builder declares the w namespace and has no comment reference run; comment id 1
        // anchors the word Results.
        val w = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
        return docx(
            "word/document.xml" to "<w:document $w><w:body><w:p><w:commentRangeStart w:id=\"1\"/>" +
                "<w:r><w:t>Results</w:t></w:r><w:commentRangeEnd w:id=\"1\"/></w:p></w:body></w:document>",
            "word/comments.xml" to "<w:comments $w><w:comment w:id=\"1\" w:author=\"Dana Reyes\">" +
                "<w:p><w:r><w:t>$text</w:t></w:r></w:p></w:comment></w:comments>",
        )
    }
}
