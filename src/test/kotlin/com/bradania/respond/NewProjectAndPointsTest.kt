/*
 * Drives the app end to end under Robolectric: new projects from a typed or clipboard letter, from
 * a picked Word document, from a cancelled or unreadable pick, and then the editing of points'
 * status, notes, merge and split, and of a document's comments. Each test launches with reset so
 * it lands on the start screen, acts through Compose test tags and popup items, and checks both
 * the texts on screen and the project JSON files written under files/respond/Projects. The
 * process-wide models are forgotten before and after each test, so no state passes from one test
 * to the next. Disk checks poll with a timeout because saving can trail the UI.
 */
package com.bradania.respond

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bradania.respond.android.MainActivity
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

/* Jobs 2, 3, 6 and 7: new projects from a letter and a Word document, then their points and comments. */
@RunWith(RobolectricTestRunner::class)
class NewProjectAndPointsTest {
    /**
     * An empty rule hosts no content of its own and finds the Compose hierarchy of whatever
     * activity launch() starts, so each test decides when MainActivity opens and with which
     * extras.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs both before and after each test, so a test starts with no platform or model left by the
     * previous one and leaves none behind; forgetModels also closes a model it finds.
     */
    @Before @After fun forget() = forgetModels()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Waits up to a minute because the first launch also loads the app. It passes once every given
     * text is on screen at the same time, in any window and in any order; other texts being
     * present does not fail it.
     */
    private fun shows(vararg texts: String) =
        compose.waitUntil(60_000) { compose.texts().containsAll(texts.toList()) }

    /**
     * Reads each stored project file as one JSON object. A missing folder makes listFiles return
     * null, which orEmpty turns into an empty list, so before any project exists the result is
     * empty rather than an error.
     */
    private fun projects(): List<JsonObject> =
        app.filesDir.resolve("respond/Projects").listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .map { Json.parseToJsonElement(it.readText()).jsonObject }

    /** The stored points of the only project, once [check] holds for them. */
    private fun stored(check: (String) -> Boolean) = compose.waitUntil(10_000) {
        // Lets the UI finish its pending work before each look, so a save started by the last
        // action has had its turn.
        compose.waitForIdle()
        // Holds only when exactly one project is stored and it has a points field. With none, with
        // two, or with no points, the chain gives null, the comparison is false, and the wait
        // continues until the 10 s limit fails the test.
        projects().singleOrNull()?.get("points")?.jsonPrimitive?.content?.let(check) == true
    }

    /**
     * Matches the text only inside a popup, so a menu item is not confused with the same words
     * elsewhere, such as a status already shown on a point.
     */
    private fun popupItem(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup()))
    /**
     * Index i counts status buttons in semantics order from the top; scrolling first brings the
     * button into view so the click lands on it.
     */
    private fun status(i: Int) = compose.onAllNodes(hasTestTag("ui.status"))[i].performScrollTo().performClick()
    /**
     * Every editable text field counts, so index i is the i-th point's note only while no other
     * field is on screen.
     */
    private fun note(i: Int) = compose.onAllNodes(hasSetTextAction())[i].performScrollTo()
    /**
     * The project's own More button has the same description, so it is excluded, and index i then
     * names the menu of the i-th point.
     */
    private fun pointMenu(i: Int) = compose.onAllNodes(hasContentDescription("More") and !hasTestTag("ui.project.more"))[i]
        .performScrollTo().performClick()

    /**
     * Reset clears projects stored by earlier runs; the function returns only once the start
     * screen's heading is shown.
     */
    private fun start(): ActivityScenario<MainActivity> = launch("reset" to true).also {
        shows("Answer your reviewers, point by point")
    }

    private fun pasteTyped(letter: String) {
        compose.onNodeWithTag("ui.start.letter").performClick()
        // The confirm button must stay disabled while the text is empty; this checks that rule
        // before anything is typed.
        compose.onNodeWithTag("ui.paste.confirm").assertIsNotEnabled()
        compose.onNodeWithTag("ui.paste.text").performTextInput(letter)
        compose.onNodeWithTag("ui.paste.confirm").performClick()
    }

    /** Opens a document from the start screen; the picker answers [uri], or cancels when null. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri?) {
        // The click is expected to start a picker for a result. The wait polls the shadow activity
        // until that start is recorded, because it may happen after the click returns.
        compose.onNodeWithTag("ui.start.document").performClick()
        var picker: Intent? = null
        compose.waitUntil(10_000) {
            scenario.onActivity { picker = shadowOf(it).nextStartedActivityForResult?.intent }
            picker != null
        }
        // After checking that the app asked for ACTION_OPEN_DOCUMENT, answers that same intent as
        // the system picker would: RESULT_CANCELED with no data when uri is null, otherwise
        // RESULT_OK with the uri as data.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker!!.action)
        scenario.onActivity {
            shadowOf(it).receiveResult(picker, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                uri?.let { u -> Intent().setData(u) })
        }
    }

    @Test fun aPastedLetterTypedOrFromTheClipboardOpensSplitIntoSectionsAndPoints() {
        start().use {
            // The letter has a salutation, two reviewer headings and three points, two numbered
            // and one bulleted. The checks expect one point per item, with the page reference p. 4
            // shown apart from the first point's text.
            pasteTyped("Dear Dr. Rivera,\n\nReviewer 1\n1. The abstract overstates the findings (p. 4).\n" +
                "2. Figure 2 lacks units.\n\nReviewer 2\n- Please add a limitations section.")
            shows("Split into 3 points from 2 reviewers.", "Reviewer 1", "R1.1", "p. 4", "R1.2", "Reviewer 2",
                "R2.1", "Please add a limitations section.", "0 of 3 done")
            // The header line starts with the source and goes on with text this test does not fix,
            // so only its prefix is checked.
            assertTrue(compose.texts().any { it.startsWith("Reviewers' letter · ") })
            // Points are stored as text: a ## heading for each reviewer, a ### heading for each
            // point with a tag in parentheses (p2 for R1.2), and the letter's opening kept as a >
            // quote.
            stored { "### R1.2 (p2)" in it && "## R2: Reviewer 2" in it && "> Dear Dr. Rivera," in it }

            // Back on the manuscripts list, the add menu offers a second way in, through the
            // clipboard.
            compose.onNodeWithContentDescription("Manuscripts").performClick()
            compose.onNodeWithTag("ui.add").performClick()
            popupItem("Paste a letter").performClick()
            // The clipboard is filled before its button is tapped; the paste field must then show
            // that text.
            app.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(ClipData.newPlainText("letter", "The methods need detail.\n\nThe discussion is long."))
            compose.onNodeWithTag("ui.paste.clipboard").performClick()
            compose.onNodeWithTag("ui.paste.text").assert(hasText("The discussion is long.", substring = true))
            compose.onNodeWithTag("ui.paste.confirm").performClick()
            // Two paragraphs with no reviewer heading are expected as two points from a single
            // reviewer.
            shows("Split into 2 points from 1 reviewer.", "R1.2", "The discussion is long.")
            // The second project is stored beside the first rather than replacing it.
            compose.waitUntil(10_000) { projects().size == 2 }
        }
    }

    @Test fun aPickedWordDocumentOpensItsCommentsByAuthorWithAnchorsRepliesAndResolvedMark() {
        // The file is handed over as a file uri, and its name without .docx is expected as the
        // project title.
        val docx = File(app.cacheDir, "review-draft.docx")
        // Wraps text in a range for comment id and adds the reference run, the way Word marks an
        // anchored comment.
        fun range(id: Int, text: String) = "<w:commentRangeStart w:id=\"$id\"/><w:r><w:t>$text</w:t></w:r>" +
            "<w:commentRangeEnd w:id=\"$id\"/><w:r><w:commentReference w:id=\"$id\"/></w:r>"
        // A comment with its author and a w14 paragraph id; commentsExtended refers to comments by
        // that id.
        fun comment(id: Int, author: String, para: String, text: String) =
            "<w:comment w:id=\"$id\" w:author=\"$author\"><w:p w14:paraId=\"$para\"><w:r><w:t>$text</w:t></w:r></w:p></w:comment>"
        // The body anchors comment 2 before comment 0, while comments.xml lists 0, 1, 2. Comment 1
        // has no range, and commentsExtended gives it paraIdParent A1, which makes it a reply to
        // comment 0; comment 0 is marked done. Two top-level comments are expected, in body order,
        // with the reply shown under its parent.
        docx.writeBytes(docx(
            "word/document.xml" to "<w:document><w:body><w:p><w:r><w:t>Intro. </w:t></w:r>" +
                range(2, "Figure 2") + "<w:r><w:t> and </w:t></w:r>" + range(0, "the abstract") + "</w:p></w:body></w:document>",
            "word/comments.xml" to "<w:comments>" + comment(0, "Ana", "A1", "Too long.") +
                comment(1, "Ben", "B1", "Shortened.") + comment(2, "Cy", "C1", "Units?") + "</w:comments>",
            "word/commentsExtended.xml" to "<w15:commentsEx><w15:commentEx w15:paraId=\"A1\" w15:done=\"1\"/>" +
                "<w15:commentEx w15:paraId=\"B1\" w15:paraIdParent=\"A1\"/></w15:commentsEx>",
        ))
        start().use { scenario ->
            pick(scenario, Uri.fromFile(docx))
            // The reply is expected as one text that joins its author and body with two spaces.
            shows("review-draft", "Comments read from the document.", "0 of 2 done", "Cy", "Figure 2", "Units?",
                "Ana", "the abstract", "Too long.", "Ben  Shortened.", "Resolved in Word")
            val texts = compose.texts()
            // Body order wins over file order: the comment anchored first in the text is listed
            // first.
            assertTrue(texts.indexOf("Cy") < texts.indexOf("Ana"))
            // The reply's author appears only inside the joined text, never as a label of its own.
            assertFalse("Ben" in texts)
            // Only the done comment carries the resolved mark; its reply does not repeat it.
            assertEquals(1, texts.count { it == "Resolved in Word" })
            val stored = projects().single()
            // The picked uri is stored as the document location, and only top-level comments are
            // stored: two, although the file holds three.
            assertEquals(Uri.fromFile(docx).toString(), stored["documentLocation"]!!.jsonPrimitive.content)
            assertEquals(2, stored["comments"]!!.jsonArray.size)
        }
    }

    /**
     * A cancelled pick must create nothing. A file named .docx that is not a zip still makes a
     * project, named after the file, that shows the read error and has no comments field.
     */
    @Test fun aCancelledPickAddsNothingAndANonWordFileOpensWithItsMessage() {
        val notes = File(app.cacheDir, "notes.docx").apply { writeText("not a zip") }
        start().use { scenario ->
            pick(scenario, null)
            // Lets the cancel result be handled before the projects are counted.
            compose.waitForIdle()
            assertEquals(0, projects().size)
            pick(scenario, Uri.fromFile(notes))
            shows("notes", "This document could not be read. Choose a Word document (.docx).")
            // The comments key is expected to be absent, not an empty array.
            assertEquals(null, projects().single()["comments"])
        }
    }

    @Test fun aPointsStatusNoteMergeWithThePreviousAndSplitInTwo() {
        start().use {
            // The blank line keeps "Third, part two." inside R1.3 as a second paragraph, which is
            // what later lets that point be split.
            pasteTyped("Reviewer 1\n1. First point.\n2. Second point.\n3. Third, part one.\n\nThird, part two.")
            shows("Split into 3 points from 1 reviewer.", "R1.3", "0 of 3 done")

            status(0)
            // Checks that each of the other statuses is offered before Done is chosen.
            for (name in listOf("Open", "Change", "No change", "Discuss")) popupItem(name).assertExists()
            popupItem("Done").performClick()
            shows("1 of 3 done")
            // A point's status is written on the line right under its heading.
            stored { "### R1.1 (p1)\nstatus: done" in it }

            note(0).performTextInput("Rephrased.")
            note(1).performTextInput("Kept.")
            // A note line follows the status, and an open point still writes status: open.
            stored { "status: done\nnote: Rephrased.\n" in it && "### R1.2 (p2)\nstatus: open\nnote: Kept." in it }

            pointMenu(0) // the first point: no merge; one paragraph: the split does nothing
            popupItem("Merge with previous").assertDoesNotExist()
            popupItem("Split in two").performClick()
            pointMenu(1)
            // Merging the second point into the first joins their notes with a blank line, stored
            // escaped as \n\n so the note stays on one line, and joins their quoted texts with a
            // quoted blank line.
            popupItem("Merge with previous").performClick()
            stored { "(p2)" !in it && "note: Rephrased.\\n\\nKept.\n\n> First point.\n>\n> Second point." in it }
            // With one point fewer the labels are renumbered, so R1.3 no longer appears.
            compose.waitUntil(10_000) { "R1.3" !in compose.texts() }

            // Index 1 is now the former third point; its two paragraphs split into R1.2 and a new
            // R1.3 with the new tag p4.
            pointMenu(1)
            popupItem("Split in two").performClick()
            stored { "### R1.2 (p3)\nstatus: open\n\n> Third, part one.\n\n### R1.3 (p4)" in it }
            shows("R1.3", "Third, part two.")
            // The merged point shows both notes, so typing there cannot lose the second.
            note(0).assert(hasText("Rephrased.\n\nKept."))
        }
    }

    /**
     * The sample is a document project with four comments, one already done. Here status(1) and
     * note(1) both land under the stored heading ## 1, and status(2) under ## 2.
     */
    @Test fun aDocumentCommentsStatusAndNote() {
        start().use {
            compose.onNodeWithTag("ui.start.sample").performClick()
            shows("Okafor_pollinators_revised.docx", "1 of 4 done")
            status(1)
            popupItem("Discuss").performClick()
            stored { "## 1\nstatus: discuss" in it }
            status(2)
            popupItem("Done").performClick()
            shows("2 of 4 done")
            note(1).performTextInput("Cited.")
            stored { "## 1\nstatus: discuss\nnote: Cited." in it && "## 2\nstatus: done" in it }
        }
    }
}
