/*
 * Checks DocxComments.read against .docx archives built in memory with the docx helper, or with
 * hand-written ZIP entries. It covers several cases. Comments must come out in body order, with
 * anchors, replies and resolved flags. Anchors must be cut on whole graphemes. A missing comments
 * part must give an empty list. Damaged, oversized or unsupported archives must fail with a typed
 * Failure. Truncated or entity-bearing XML must not fail the read, and entities must not be
 * expanded. The failure helper turns the thrown Failure into a value so each case can check its
 * subtype.
 */
package com.bradania.respond.core

import com.bradania.respond.docx
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import org.junit.Assert.*
import org.junit.Test

class DocxCommentsTest {
  /**
   * Namespace prefixes bound to short dummy URIs, shared by every XML part the tests build.
   */
  private val w = "xmlns:w=\"w\" xmlns:w14=\"w14\" xmlns:w15=\"w15\""
  private val body = "word/document.xml" to "<w:document $w><w:body/></w:document>"

  /** One local entry written by hand, so its header can declare what the data is not. */
  private fun entry(name: String, method: Int, declared: Long, data: ByteArray, stored: Long = data.size.toLong()): ByteArray {
    // A 30-byte ZIP local header in little-endian order. In turn it holds the local-header
    // signature, version 20, no flags, the method, zero time and date, and a zero CRC. Then come
    // the stored size and the declared uncompressed size, the name length and no extra field. Only
    // the data and name follow; there is no central directory.
    val head = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(0x04034b50).putShort(20).putShort(0).putShort(method.toShort()).putInt(0).putInt(0)
      .putInt(stored.toInt()).putInt(declared.toInt()).putShort(name.length.toShort()).putShort(0)
    return head.array() + name.toByteArray() + data
  }

  private fun deflated(text: String): ByteArray {
    // The true flag gives raw deflate without a zlib wrapper, as ZIP entries use. A single deflate
    // call into a 64 KiB buffer is enough for the short texts given here.
    val d = Deflater(Deflater.DEFAULT_COMPRESSION, true).apply { setInput(text.toByteArray()); finish() }
    val buffer = ByteArray(64 * 1024)
    return buffer.copyOf(d.deflate(buffer))
  }

  /**
   * Each comment's date uses its id as the month, so id 0 gives 2024-00-01T00:00:00Z. The expected
   * DocComment keeps that string as is, which shows the date is passed through unparsed.
   */
  private fun comment(id: String, author: String, vararg paras: Pair<String, String>) =
    "<w:comment w:id=\"$id\" w:author=\"$author\" w:date=\"2024-0$id-01T00:00:00Z\">" +
      paras.joinToString("") { (pid, text) -> "<w:p w14:paraId=\"$pid\"><w:r><w:t xml:space=\"preserve\">$text</w:t></w:r></w:p>" } +
      "</w:comment>"

  /**
   * Only a Failure is caught; a successful read gives null, and any other exception still fails
   * the test.
   */
  private fun failure(bytes: ByteArray): DocxComments.Failure? =
    try { DocxComments.read(bytes); null } catch (f: DocxComments.Failure) { f }

  @Test fun commentsComeWithAnchorsRepliesAndResolvedInBodyOrder() {
    val document = "<w:document $w><w:body>" +
      "<w:p><w:r><w:t>Intro </w:t></w:r><w:commentRangeStart w:id=\"2\"/><w:r><w:t>second </w:t></w:r>" +
      "<w:commentRangeStart w:id=\"0\"/><w:r><w:t>both</w:t></w:r><w:commentRangeEnd w:id=\"2\"/>" +
      "<w:r><w:t> only zero</w:t><w:tab/><w:t>x</w:t></w:r></w:p>" +
      "<w:p><w:r><w:t>next para</w:t></w:r><w:commentRangeEnd w:id=\"0\"/><w:r><w:t> after</w:t>" +
      "<w:commentReference w:id=\"5\"/></w:r></w:p></w:body></w:document>"
    val comments = "<w:comments $w>" +
      comment("0", "Ann", "P0a" to "  First line", "P0b" to "second line \u00a0") +
      comment("1", "Bo", "P1" to "Resolved one") +
      comment("2", "Ann", "P2" to "Two") +
      comment("3", "Cy", "P3" to "A reply") +
      comment("4", "Bo", "P4" to "Own parent") +
      comment("5", "Di", "P5" to "Only referenced") +
      "</w:comments>"
    val extended = "<w15:commentsEx $w>" +
      "<w15:commentEx w15:paraId=\"P0b\" w15:done=\"0\"/><w15:commentEx w15:paraId=\"P1\" w15:done=\"1\"/>" +
      "<w15:commentEx w15:paraId=\"P3\" w15:paraIdParent=\"P0b\" w15:done=\"1\"/>" +
      "<w15:commentEx w15:paraId=\"P4\" w15:paraIdParent=\"P4\"/></w15:commentsEx>"
    // The order works like this. commentRangeStart for 2 comes first in the body, then 0, then the
    // reference to 5. Comments 1, 3 and 4 are never seen in the body, so they follow in file
    // order. Comment 3 drops out as a reply, because its parent P0b is the last paragraph of
    // comment 0. Comment 4 names its own paragraph as parent and stays.
    val read = DocxComments.read(docx("word/document.xml" to document,
      "word/comments.xml" to comments, "word/commentsExtended.xml" to extended))
    // Body order, then the unseen in file order; replies leave the list.
    assertEquals(listOf("2", "0", "5", "1", "4"), read.map { it.id })
    // Comment 0's paragraphs are trimmed, including the trailing no-break space, and joined with a
    // newline. Its anchor runs from its start across the tab and the paragraph break, each
    // becoming a single space. Cy's reply is attached to it.
    assertEquals(DocComment("0", "Ann", "First line\nsecond line", "2024-00-01T00:00:00Z", false,
      "both only zero x next para", listOf(DocComment.Reply("Cy", "A reply"))), read[1])
    // Comment 2's anchor stops at its own end, giving second both. Comment 5 only has a reference,
    // and 1 and 4 have no range, so their anchors are empty.
    assertEquals(listOf("second both", "", "", ""), (read - read[1]).map { it.anchor })
    // Only comment 1 is resolved, because its paragraph's commentEx says done=1. Comment 0's last
    // paragraph says done=0.
    assertEquals(listOf(false, false, true, false), (read - read[1]).map { it.resolved })
    assertTrue((read - read[1]).all { it.replies.isEmpty() })
  }

  @Test fun anchorsAreCutAtTheLimitOnWholeGraphemes() {
    // One grapheme made of two chars, e plus a combining acute accent. A limit counted in chars
    // would split it.
    val cluster = "e\u0301"
    val document = "<w:document $w><w:body><w:p><w:commentRangeStart w:id=\"1\"/><w:r><w:t>" +
      cluster.repeat(DocxComments.ANCHOR_LIMIT + 1) + "</w:t></w:r><w:commentRangeEnd w:id=\"1\"/></w:p></w:body></w:document>"
    val read = DocxComments.read(docx("word/document.xml" to document,
      "word/comments.xml" to "<w:comments $w>${comment("1", "Ann", "P" to "x")}</w:comments>"))
    // Exactly ANCHOR_LIMIT whole clusters remain from ANCHOR_LIMIT + 1. The limit is counted in
    // clusters, and no accent is separated from its letter.
    assertEquals(cluster.repeat(DocxComments.ANCHOR_LIMIT), read.single().anchor)
  }

  @Test fun noCommentsPartMeansNoneAndNoBodyMeansNotADocx() {
    assertEquals(emptyList<DocComment>(), DocxComments.read(docx(body)))
    // An empty array, non-ZIP bytes, and a ZIP holding comments but no word/document.xml must all
    // be reported as NotDocx.
    val notDocx = listOf(ByteArray(0), "plain text, not a zip".toByteArray(),
      docx("word/comments.xml" to "<w:comments $w/>", "xl/workbook.xml" to "<workbook/>"))
    for (bytes in notDocx) assertTrue(failure(bytes) is DocxComments.Failure.NotDocx)
  }

  @Test fun damagedOrOversizedArchivesFailWithTheirReason() {
    val random = Random(7)
    // A fixed seed makes the noise repeatable. Random letters deflate poorly, so the comments
    // entry makes up most of the archive, and cutting the archive in half lands inside it.
    val noise = String(CharArray(30_000) { 'a' + random.nextInt(26) })
    val whole = docx(body,
      "word/comments.xml" to "<w:comments $w>${comment("1", "Ann", "P" to noise)}</w:comments>")
    // Cut inside the comments part, after the body was read.
    assertTrue(failure(whole.copyOf(whole.size / 2)) is DocxComments.Failure.Corrupt)
    // Inflating past the size the header declares.
    val text = body.second
    // The header declares 5 uncompressed bytes while the data inflates to the whole body text, so
    // the read must stop as Corrupt.
    val overrun = entry(body.first, ZipEntry.DEFLATED, 5, deflated(text))
    assertTrue(failure(overrun) is DocxComments.Failure.Corrupt)
    // Refused before any of it is read or allocated.
    val cap = DocxComments.MAX_PART_SIZE + 1L
    // Both sizes claim one byte past MAX_PART_SIZE while only the short text follows. TooLarge can
    // therefore only come from the header values.
    val huge = entry(body.first, ZipEntry.STORED, cap, text.toByteArray(), stored = cap)
    assertTrue(failure(huge) is DocxComments.Failure.TooLarge)
    // An unknown method number must come back unchanged inside UnsupportedMethod.
    val bzip = entry(body.first, 12, text.length.toLong(), text.toByteArray())
    assertEquals(12, (failure(bzip) as DocxComments.Failure.UnsupportedMethod).method)
  }

  @Test fun malformedXmlKeepsWhatWasReadAndNoEntityIsResolved() {
    val secret = File.createTempFile("secret", ".txt").apply { writeText("SECRET"); deleteOnExit() }
    // The second comment is cut off mid-text, so only the complete first comment can be kept.
    val truncated = "<w:comments $w>${comment("1", "Ann", "P1" to "Kept")}<w:comment w:id=\"2\"><w:p><w:r><w:t>Lost"
    assertEquals(listOf("Kept"), DocxComments.read(docx(body,
      "word/comments.xml" to truncated)).map { it.text })
    // The DOCTYPE declares an external entity pointing at the temporary file. The check only
    // passes if its contents never reach any comment text.
    val entity = "<?xml version=\"1.0\"?><!DOCTYPE c [<!ENTITY e SYSTEM \"${secret.toURI()}\">]>" +
      "<w:comments $w>${comment("1", "Ann", "P1" to "&e;")}</w:comments>"
    val read = DocxComments.read(docx(body, "word/comments.xml" to entity))
    assertTrue(read.none { "SECRET" in it.text })
  }
}
