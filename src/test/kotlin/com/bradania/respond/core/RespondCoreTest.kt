/*
 * Runs RespondCore, which is loaded once for the class with English and closed afterwards, through
 * the letter and comment operations. The file text is passed in and a changed file text comes
 * back. The helpers chain these calls: paste turns a letter into a file, view parses a file, and
 * sections and points dig into its latest letter. Edits such as setStatus, setNote, merge and
 * split take a file and return the new one, so their results are nested as arguments. Later tests
 * load their own cores from patched scripts to check language fallback, the api check and a
 * failing script.
 */
package com.bradania.respond.core

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test

class RespondCoreTest {
  companion object {
    private lateinit var core: RespondCore
    /**
     * A fixed paste date, so round dates written into the file can be matched exactly.
     */
    private val DAY = LocalDate.of(2024, 5, 1)

    @BeforeClass @JvmStatic fun load() { core = runBlocking { RespondCore.load(listOf("en")) } }
    @AfterClass @JvmStatic fun close() = core.close()
  }

  /**
   * Runs any suspend call on the shared core and blocks until it returns.
   */
  private fun <T> js(block: suspend RespondCore.() -> T): T = runBlocking { core.block() }
  /**
   * The double bang makes a paste that splits into nothing fail here. That only happens for empty
   * letters, which the empty-letter test checks directly.
   */
  private fun paste(letter: String, file: String? = null) = js { paste(file ?: emptyFile(), letter, DAY) }!!
  private fun view(file: String, comments: List<DocComment>? = null) = js { view(file, comments) }
  private fun sections(file: String) = view(file).letter!!.rounds.flatMap { it.sections }
  private fun points(file: String) = sections(file).flatMap { it.points }

  @Test fun headingsOpenReviewerAndEditorSections() {
    val headings = listOf("Reviewer #1:" to "R1 Reviewer 1", "REFEREE 2" to "R2 Referee 2", "**Reviewer B**" to "RB Reviewer B",
      "Comments from Reviewer III" to "RIII Reviewer III", "Reviewer 3 (Dr. Smith) comments to the authors" to "R3 Reviewer 3",
      "Comments of the Associate Editor:" to "E Associate editor")
    // Each heading is followed by one point line, so every section should hold exactly the
    // matching Point i text.
    val s = sections(paste(headings.mapIndexed { i, (h, _) -> "$h\nPoint $i." }.joinToString("\n")).file)
    assertEquals(headings.map { it.second }, s.map { "${it.key} ${it.title}" })
    assertEquals(headings.indices.map { "Point $it." }, s.map { it.points.single().text })
    // Editor's comments: gives key E with the shorter title Editor. The Associate Editor heading
    // keeps its fuller title.
    assertEquals(listOf("E Editor"), sections(paste("Editor's comments:\nX").file).map { "${it.key} ${it.title}" })
    assertEquals("The methods are thin.", points(paste("Reviewer 1. The methods are thin.").file).single().text)
    // Mentions are text; a letter without headings is one reviewer's.
    for (line in listOf("Reviewers: see below.", "Reviewer 2 raised this too.", "The editor agrees.", "Reviewer 1: " + "x".repeat(90))) {
      // Mentions of reviewers or the editor inside a sentence, and a heading line longer than a
      // heading can be, all stay as text. Each ends up as the single point under the default R1
      // Reviewer 1 section.
      assertEquals(line, listOf("R1 Reviewer 1" to line), sections(paste(line).file).map { "${it.key} ${it.title}" to it.points.single().text })
    }
    // Intro before the first heading; a repeated heading adds to its section.
    val pasted = paste("Dear Dr. Rivera,\n\nThank you.\n\nReviewer 1\nA.\n\nReviewer 2\nB.\n\nReviewer 1\nC.")
    val round = view(pasted.file).letter!!.rounds.single()
    assertEquals(listOf("Dear Dr. Rivera,", "Thank you."), round.intro)
    assertEquals(listOf("R1" to listOf("A.", "C."), "R2" to listOf("B.")), round.sections.map { s -> s.key to s.points.map { it.text } })
    // Two sections, but three points, because the repeated Reviewer 1 heading added C to the first
    // section.
    assertEquals("Split into 3 points from 2 reviewers.", pasted.summary)
    assertEquals("Split into 1 point from 1 reviewer.", paste("Only one.").summary)
  }

  @Test fun pointsFollowTheSectionsFirstListKindOrItsParagraphs() {
    val letter = "Reviewer 1\nMajor comments:\n1. First point.\n- detail a\n- detail b\n(2) Second point\n3.5 mm is too thick.\n" +
      "Minor comments:\n3) Third point.\n\nReviewer 2\n• Bullet one\n1. inner\n* Bullet two\n\n" +
      "Reviewer 3\nFirst paragraph\nline two\n\nSecond paragraph."
    // Reviewer 1's items numbered as 1., (2) and 3) count as one kind. The dash lines and the 3.5
    // mm line are folded into the point before them, and the Major and Minor headings vanish.
    // Reviewer 2's • and * bullets count as one kind and keep the numbered line. Reviewer 3 has no
    // list, so each blank-line paragraph is one point.
    assertEquals(listOf(
      listOf("First point.\n- detail a\n- detail b", "Second point\n3.5 mm is too thick.", "Third point."),
      listOf("Bullet one\n1. inner", "Bullet two"),
      listOf("First paragraph\nline two", "Second paragraph."),
    ), sections(paste(letter).file).map { s -> s.points.map { it.text } })
  }

  @Test fun placesNamedInAPointAreShownByKindInAFixedOrder() {
    val cases = listOf(
      "See page 4, line 12." to "p. 4, l. 12", "line 7 on page 2" to "p. 2, l. 7",
      "pp. 3-5 and ll. 10–20" to "pp. 3–5, ll. 10–20", "At L120-125." to "ll. 120–125",
      "sec. 3.2, Fig. 2a, Table S1, Eq. (5)" to "Section 3.2, Figure 2a, Table S1, Eq. 5",
    )
    val letter = cases.mapIndexed { i, (text, _) -> "${i + 1}. $text" }.joinToString("\n")
    // Line before page is reordered to page first, hyphens become en dashes, and L120-125 becomes
    // a line range.
    assertEquals(cases.map { it.second }, points(paste(letter).file).map { it.place })
  }

  @Test fun letterTextNeverPassesForMarkupAndOneLineValuesRoundTrip() {
    val text = "status: done\n# Round 7\n## R9: Evil\n### X.1 (p99)\n> quoted\n---"
    val note = "line one\n## R9: x\\n \\ end\rstatus: done"
    // The point text imitates the file's own heading and field lines. The note adds an escaped
    // newline, a backslash and a carriage return to the mix.
    val file = js { setNote(paste("1. $text\n2. Normal").file, "p1", note) }
    val v = view(file)
    assertEquals(4, v.rows)
    val round = v.letter!!.rounds.single()
    assertEquals(listOf("p1", "p2"), round.sections.single().points.map { it.id })
    // The text and the note come back exactly as given, the status is still open, and the
    // markup-like lines created no extra point or section.
    assertEquals(listOf(text, "open", note), round.sections[0].points[0].let { listOf(it.text, it.status, it.note) })
  }

  @Test fun anEmptyLetterSplitsIntoNothing() {
    // A letter that is empty or only whitespace yields null rather than a file.
    for (letter in listOf("", " \n\t \r\n")) assertNull(js { paste(emptyFile(), letter, DAY) })
  }

  @Test fun theNextRoundKeepsEarlierRoundsAndContinuesIds() {
    val one = paste("Reviewer 1\n1. A.\n2. B.")
    // A single round has no title and is the latest.
    assertEquals(listOf(null to true), view(one.file).letter!!.rounds.map { it.title to it.latest })
    var file = js { setStatus(one.file, "p1", "done") }
    file = js { setNote(file, "p2", "Answered.") }
    val two = js { paste(file, "Reviewer 2\n1. C.", LocalDate.of(2024, 9, 2)) }!!
    // The counts cover only the newly pasted letter, not the whole file.
    assertEquals(1 to 1, two.points to two.reviewers)
    val rounds = view(two.file).letter!!.rounds
    assertEquals(listOf(Triple(1, "Round 1", false), Triple(2, "Round 2", true)), rounds.map { Triple(it.round, it.title, it.latest) })
    assertEquals(listOf(Triple("p1", "done", ""), Triple("p2", "open", "Answered.")),
      rounds[0].sections[0].points.map { Triple(it.id, it.status, it.note) })
    assertEquals(listOf("p3"), rounds[1].sections.single().points.map { it.id })
    // Each round is written with its own heading and its paste date: DAY for the first and the
    // date given for the second.
    assertTrue(two.file.contains("# Round 1\ndate: 2024-05-01") && two.file.contains("# Round 2\ndate: 2024-09-02"))
  }

  @Test fun mergeJoinsAPointIntoThePreviousOneButNeverTheFirst() {
    var file = paste("1. On page 1.\n2. On page 2.\n3. Third.").file
    // Every point except the first can be merged, since merge joins a point into the one before
    // it.
    assertEquals(listOf(false, true, true), points(file).map { it.mergeable })
    assertEquals(file, js { merge(file, "p1") })
    file = js { setNote(setNote(setStatus(file, "p1", "discuss"), "p1", "N1"), "p2", "N2") }
    val p = points(js { merge(file, "p2") })
    // Merging p2 into p1 keeps p1's id. p3 is relabelled R1.2, which shows labels follow position
    // while ids stay fixed.
    assertEquals(listOf("p1" to "R1.1", "p3" to "R1.2"), p.map { it.id to it.label })
    // Texts and notes are joined by a blank line and places by a semicolon, and p1's status is
    // kept over p2's open.
    assertEquals(listOf("On page 1.\n\nOn page 2.", "N1\n\nN2", "p. 1; p. 2", "discuss"), p[0].let { listOf(it.text, it.note, it.place, it.status) })
  }

  @Test fun splitCutsAtTheParagraphBreakNearestTheMiddle() {
    val b = "b".repeat(10)
    val c = "See page 9: " + "c".repeat(10)
    var file = paste("1. a\n\n$b\n\n$c\n\nd\n2. One paragraph.").file
    // A point with a single paragraph cannot be split and gives null, whereas an unknown id
    // returns the file unchanged.
    assertNull(js { split(file, "p2") })
    // p1's text is 40 chars with paragraph breaks after 1, 13 and 37 chars. The break after 13 is
    // nearest the middle at 20, so the cut falls between the b and c paragraphs.
    file = js { split(setNote(setStatus(file, "p1", "change"), "p1", "Kept."), "p1") }!!
    val p = points(file)
    // The new part gets the next free id, p3, and sits right after the point it came from.
    assertEquals(listOf("p1", "p3", "p2"), p.map { it.id })
    assertEquals(listOf("a\n\n$b", "Kept."), listOf(p[0].text, p[0].note))
    // The second part takes p1's status but not its note, and its place comes from its own text.
    assertEquals(listOf("$c\n\nd", "change", "", "p. 9"), p[1].let { listOf(it.text, it.status, it.note, it.place) })
    // A part naming no place takes the original's.
    assertEquals(listOf("p. 2", "p. 2"), points(js { split(paste("1. On page 2.\n\nfirst\n\nsecond").file, "p1") }!!).map { it.place })
  }

  @Test fun unknownIdsAndStatusesLeaveTheFileUnchanged() {
    val file = paste("1. A.\n2. B.").file
    val comment = DocComment("c1", "Ann", "Text")
    val results = js {
      // Each call names an unknown point, an unknown status or an unknown comment status.
      listOf(setStatus(file, "p9", "done"), setStatus(file, "p1", "finished"), setNote(file, "p9", "x"),
        merge(file, "p9"), split(file, "p9"), setCommentStatus(file, comment, "finished"))
    }
    for (result in results) assertEquals(file, result)
  }

  @Test fun progressCountsDoneAndNoChangeAsDone() {
    // Creates one numbered point per status, so point i + 1 gets the i-th status.
    var file = paste(RespondCore.STATUSES.indices.joinToString("\n") { "${it + 1}. P$it" }).file
    RespondCore.STATUSES.forEachIndexed { i, s -> file = js { setStatus(file, "p${i + 1}", s) } }
    val comments = listOf(DocComment("a", "Ann", "x"), DocComment("b", "Bo", "y", resolved = true,
      replies = listOf(DocComment.Reply("Ann", "ok"))), DocComment("c", "Ann", "z"))
    file = js { setCommentStatus(setCommentStatus(file, comments[0], "no-change"), comments[1], "discuss") }
    val v = view(file, comments)
    // Of the five statuses, two count as done: done and no-change.
    assertEquals(listOf("2 of 5 done", 2, 5, "5 points from 1 reviewer"), v.letter!!.let { listOf(it.progress, it.done, it.total, it.summary) })
    val c = v.comments!!
    assertEquals(listOf("1 of 3 done", 1, 3), listOf(c.progress, c.done, c.total))
    // Comments are grouped by author in order of first appearance, each group keeping the
    // comments' order, and unmarked comment c shows as open.
    assertEquals(listOf("Ann" to listOf("a" to "no-change", "c" to "open"), "Bo" to listOf("b" to "discuss")),
      c.groups.map { g -> g.author to g.comments.map { it.id to it.status } })
    assertEquals(true to listOf(DocComment.Reply("Ann", "ok")), c.groups[1].comments[0].let { it.resolved to it.replies })
    // A mark set back to open with no note is not kept.
    assertEquals(file, js { setCommentStatus(setCommentStatus(file, comments[2], "done"), comments[2], "open") })
  }

  @Test fun clearLettersRemovesEveryRoundButKeepsCommentMarks() {
    val comment = DocComment("7", "Ann", "x")
    // The comment's mark and note are set before the letters are cleared, so the check below shows
    // they survive it.
    val file = js { clearLetters(setCommentNote(setCommentStatus(paste("1. A.").file, comment, "done"), comment, "Fixed.")) }
    val v = view(file, listOf(comment))
    assertNull(v.letter)
    assertEquals("done" to "Fixed.", v.comments!!.groups[0].comments[0].let { it.status to it.note })
    // A letter pasted after the clear starts again at round 1.
    assertEquals(listOf(1), view(paste("1. B.", file).file).letter!!.rounds.map { it.round })
  }

  @Test fun tableIsTabSeparatedTextAndEscapedHtml() {
    val pasted = paste("1. Use <b> & \"quotes\" 'here'\ton page 3.\n\nMore.").file
    val file = js { setNote(setStatus(pasted, "p1", "no-change"), "p1", "Kept\nas is") }
    val t = js { table(file, listOf(DocComment("0", "Ann <A>", "Fix\tthis", anchor = "the text"))) }
    // In the text form, tabs and line breaks inside a cell become single spaces, so each row stays
    // one line. The comment row ends with an empty answer cell.
    assertEquals("Point\tWhere\tComment\tStatus\tAnswer\n" +
      "R1.1\tp. 3\tUse <b> & \"quotes\" 'here' on page 3. More.\tNo change\tKept as is\n" +
      "Ann <A>\tthe text\tFix this\tOpen\t\n", t.text)
    // The HTML form escapes the five characters shown and turns line breaks into br tags, while
    // tabs are left as they are.
    for (part in listOf("<th>Point</th>", "<td>Use &lt;b&gt; &amp; &quot;quotes&quot; &#39;here&#39;\ton page 3.<br><br>More.</td>",
        "<td>Kept<br>as is</td>", "<td>Ann &lt;A&gt;</td>")) assertTrue(part, t.html.contains(part))
  }

  @Test fun languageForFallsBackFromTagToPrimaryToEnglish() = runBlocking {
    // Two more languages to fall back from.
    val script = RespondCore.script().replace("var STRINGS = {", "var STRINGS = { fr: { close: \"Fermer\" }, \"pt-BR\": { close: \"Fechar\" },")
    val close = mapOf("fr" to "Fermer", "pt-BR" to "Fechar")
    // Each tag and the language it should resolve to. fr-CA falls back to its primary fr, pt_BR is
    // read as pt-BR, and pt-PT falls back to English because only pt-BR exists. Upper case HE
    // resolves to he.
    val cases = listOf("fr-CA" to "fr", "pt_BR" to "pt-BR", "pt-PT" to "en", null to "en", "ar-EG" to "ar", "HE" to "he", "ur_PK" to "ur")
    for ((tag, expected) in cases) {
      // listOfNotNull turns the null case into an empty list of preferences.
      val loaded = RespondCore.load(listOfNotNull(tag), script)
      try {
        // A language's missing strings are English.
        assertEquals(listOf(expected, expected in listOf("ar", "he", "ur"), close[expected] ?: "Close"),
          listOf(loaded.language, loaded.isRightToLeft, loaded.t("close")))
      } finally {
        loaded.close()
      }
    }
  }

  @Test fun loadRefusesAScriptOfAnotherApi() = runBlocking {
    for (api in listOf("2", "\"1\"", "undefined")) {
      // close is only reached if load succeeds. Any api value other than the number 1 must make
      // load throw IllegalStateException.
      val refused = runCatching { RespondCore.load(listOf("en"), RespondCore.script().replace("api: 1,", "api: $api,")).close() }
      assertTrue(api, refused.exceptionOrNull() is IllegalStateException)
    }
  }

  @Test fun aFailingScriptGivesHarmlessAnswers() = runBlocking {
    // A script that passes the api and language checks but defines no letter or comment functions.
    val broken = RespondCore.load(listOf("en"),
      "globalThis.RespondCore = { api: 1, languageFor: function () { return 'en'; }, strings: function () { return '{}'; } };")
    try {
      // Each call falls back to a neutral answer: an empty view, null results, the file unchanged,
      // or an empty table.
      assertEquals(RespondView.EMPTY, broken.view("f", emptyList()))
      assertNull(broken.paste("f", "letter"))
      assertNull(broken.split("f", "p1"))
      assertEquals(listOf("f", "f"), listOf(broken.setStatus("f", "p1", "done"), broken.setCommentNote("f", DocComment("1", "a", "b"), "n")))
      assertEquals(RespondCore.Table("", ""), broken.table("f", null))
    } finally {
      broken.close()
    }
  }
}
