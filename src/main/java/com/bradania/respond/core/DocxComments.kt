package com.bradania.respond.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.text.BreakIterator
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads the comments of a Word document (`.docx`).
 *
 * Comments come from `word/comments.xml`; `word/document.xml` anchors each one
 * to text through `commentRangeStart` / `commentRangeEnd`, and
 * `word/commentsExtended.xml` links replies to their parent and marks comments
 * as done.
 */
object DocxComments {
    /** Cap, in graphemes, on the anchor text kept per comment. */
    const val ANCHOR_LIMIT = 4_000

    /** Cap on a decompressed word part. */
    const val MAX_PART_SIZE = 64 * 1024 * 1024

    // Document-type declarations and external entities are switched off.
    private val features = listOf(
        "http://apache.org/xml/features/disallow-doctype-decl" to true,
        "http://xml.org/sax/features/external-general-entities" to false,
        "http://xml.org/sax/features/external-parameter-entities" to false,
        "http://apache.org/xml/features/nonvalidating/load-external-dtd" to false)

    fun read(file: File): List<DocComment> = file.inputStream().buffered().use(::read)

    fun read(bytes: ByteArray): List<DocComment> = read(ByteArrayInputStream(bytes))

    private fun read(input: InputStream): List<DocComment> {
        val parts = parts(input)
        // A missing body part means the input is not a Word document, while a body with no
        // comments part is a valid document with zero comments.
        val document = parts[DOCUMENT] ?: throw Failure.NotDocx()
        val rawComments = parts[COMMENTS] ?: return emptyList()
        val comments = CommentsParser().also { parse(rawComments, it) }.comments
        val extended = parts[EXTENDED]?.let { ExtendedParser().also { p -> parse(it, p) }.out } ?: emptyMap()
        val anchors = AnchorParser().also { parse(document, it) }

        // Replies are found through the paraId of each comment's last paragraph. If two comments
        // share one, the later index wins.
        val idxByPara = comments.withIndex().mapNotNull { (i, c) -> c.lastParaId?.let { it to i } }.toMap()
        val replies = HashMap<Int, MutableList<DocComment.Reply>>()
        val replyIdx = HashSet<Int>()
        for ((i, c) in comments.withIndex()) {
            val pid = c.lastParaId ?: continue
            val e = extended[pid] ?: continue
            // A comment whose extended entry names its own paragraph as parent stays top-level
            // rather than becoming a reply to itself.
            val parent = idxByPara[e.parent ?: continue] ?: continue
            if (parent != i) {
                replyIdx.add(i)
                replies.getOrPut(parent) { mutableListOf() }.add(DocComment.Reply(c.author, c.text))
            }
        }

        // Comments never seen in the body get Int.MAX_VALUE and sort last. Ties keep their order
        // from comments.xml.
        val order = HashMap<String, Int>().also { m -> anchors.order.forEachIndexed { i, id -> m.putIfAbsent(id, i) } }
        return comments.withIndex()
            .filter { it.index !in replyIdx }
            .sortedWith(compareBy({ order[it.value.id] ?: Int.MAX_VALUE }, { it.index }))
            .map { (i, c) ->
                DocComment(
                    c.id,
                    c.author,
                    c.text,
                    c.date,
                    c.lastParaId?.let { extended[it]?.done } == true,
                    anchors.text[c.id]?.let { prefix(it.toString(), ANCHOR_LIMIT) }.orEmpty(),
                    replies[i] ?: emptyList(),
                )
            }
    }

    /** Collects the three word parts, stopping once all of them are found. */
    private fun parts(input: InputStream): Map<String, ByteArray> {
        val out = HashMap<String, ByteArray>()
        val zip = ZipInputStream(input)
        try {
            // Stops reading once all three parts are found, so later entries are never
            // decompressed.
            while (out.size < 3) {
                val entry = zip.nextEntry ?: break
                // Other compression methods are refused before any data of the entry is read.
                if (entry.method != ZipEntry.STORED && entry.method != ZipEntry.DEFLATED) {
                    throw Failure.UnsupportedMethod(entry.method)
                }
                val name = entry.name
                if (name == DOCUMENT || name == COMMENTS || name == EXTENDED) {
                    // If an archive repeats a name, the first entry is kept.
                    if (name !in out) {
                        out[name] = try {
                            part(zip, entry)
                        } catch (e: IOException) {
                            throw Failure.Corrupt()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Once the body has been read, a later read error means a damaged archive rather than
            // a non-Word file.
            throw if (DOCUMENT in out) Failure.Corrupt() else Failure.NotDocx()
        } catch (e: IllegalArgumentException) {
            throw if (DOCUMENT in out) Failure.Corrupt() else Failure.NotDocx()
        } finally {
            // Closing ends the zip stream's inflater, whose native memory would otherwise stay
            // held until garbage collection.
            zip.close()
        }
        return out
    }

    /**
     * Decompresses one part. A declared size above [MAX_PART_SIZE] is refused;
     * data past the declared size means a damaged archive, and data past
     * [MAX_PART_SIZE] when no size is declared means a part too large.
     */
    private fun part(zip: ZipInputStream, entry: ZipEntry): ByteArray {
        val declared = entry.size
        if (declared > MAX_PART_SIZE) throw Failure.TooLarge()
        // ZipEntry.size is -1 when the header declares no size; then MAX_PART_SIZE becomes the
        // limit.
        val limit = if (declared >= 0) declared else MAX_PART_SIZE.toLong()
        // Preallocation is capped at 1 MiB, so a large declared size does not reserve memory up
        // front. For example, a declared size of 200 gives capacity 200, and a declared size of
        // 5,000,000 gives 65,536.
        val out = ByteArrayOutputStream(if (declared in 0..1_048_576) declared.toInt() else 65_536)
        val buffer = ByteArray(16_384)
        var total = 0L
        while (true) {
            val read = zip.read(buffer)
            if (read < 0) break
            total += read
            // Checked before writing, so the buffer never holds more than the limit.
            if (total > limit) {
                throw if (declared >= 0) Failure.Corrupt() else Failure.TooLarge()
            }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /** Streams [xml] through [handler] with a hardened SAX parser. */
    private fun parse(xml: ByteArray, handler: Handler) {
        try {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = false
            factory.isValidating = false
            val reader = factory.newSAXParser().xmlReader
            for ((feature, value) in features) {
                try {
                    reader.setFeature(feature, value)
                } catch (e: SAXException) {
                    // An implementation may not recognise a feature.
                }
            }
            reader.contentHandler = handler
            // External entities resolve to empty input.
            reader.entityResolver = handler
            reader.errorHandler = handler
            reader.parse(InputSource(ByteArrayInputStream(xml)))
        } catch (e: SAXException) {
            // Malformed XML keeps whatever was read before the error.
        } catch (e: IOException) {
        } finally {
            // Runs even after a parse error, so text still pending in AnchorParser is handed out.
            handler.finish()
        }
    }

    private class RawComment(val id: String, val author: String, val date: String?) {
        var lastParaId: String? = null
        val paragraphs = mutableListOf<String>()
        /**
         * Only the ends are trimmed; whitespace between paragraphs stays.
         */
        val text: String get() = paragraphs.joinToString("\n").trim { it.isFoundationWhitespace() }
    }

    private class Extended(val parent: String?, val done: Boolean)

    private abstract class Handler : DefaultHandler() {
        // External entities resolve to nothing.
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
            InputSource(StringReader(""))

        open fun finish() {}
    }

    private class CommentsParser : Handler() {
        val comments = mutableListOf<RawComment>()
        private var current: RawComment? = null
        private var paragraph: StringBuilder? = null
        private var inText = false

        override fun startElement(uri: String?, name: String?, qName: String, attrs: Attributes) {
            when (qName) {
                "w:comment" -> current = RawComment(
                    id = attrs.getValue("w:id") ?: "",
                    author = attrs.getValue("w:author") ?: "",
                    date = attrs.getValue("w:date"))
                "w:p" -> if (current != null) {
                    paragraph = StringBuilder()
                    // Each paragraph overwrites the value, so the id of the last paragraph is
                    // kept. commentsExtended is matched on that id.
                    attrs.getValue("w14:paraId")?.let { current!!.lastParaId = it }
                }
                "w:t" -> if (paragraph != null) inText = true
                "w:tab" -> paragraph?.append('\t')
                "w:br", "w:cr" -> paragraph?.append('\n')
            }
        }

        override fun endElement(uri: String?, name: String?, qName: String) {
            when (qName) {
                "w:t" -> inText = false
                "w:p" -> {
                    val p = paragraph
                    // A paragraph still open when its comment ends is dropped.
                    if (p != null) current?.paragraphs?.add(p.toString())
                    paragraph = null
                }
                "w:comment" -> {
                    current?.let { comments.add(it) }
                    current = null
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // Only text inside w:t counts; other character data is ignored.
            if (inText) paragraph?.append(ch, start, length)
        }
    }

    private class ExtendedParser : Handler() {
        val out = HashMap<String, Extended>()

        override fun startElement(uri: String?, name: String?, qName: String, attrs: Attributes) {
            if (qName == "w15:commentEx") {
                val para = attrs.getValue("w15:paraId") ?: return
                out[para] = Extended(
                    parent = attrs.getValue("w15:paraIdParent"),
                    done = attrs.getValue("w15:done") == "1")
            }
        }
    }

    /** Collects the text inside each comment's range and the order comments appear in the body. */
    private class AnchorParser : Handler() {
        val text = HashMap<String, StringBuilder>()
        val order = mutableListOf<String>()
        private val open = mutableListOf<String>()
        private val seen = HashSet<String>()
        private val full = HashSet<String>()
        private var inText = false
        private val pending = StringBuilder()

        // Character data may arrive in several calls; it is handed to the open
        // anchors at the next element boundary.
        private fun flush() {
            if (pending.isEmpty()) return
            val piece = pending.toString()
            append(piece)
            pending.setLength(0)
        }

        private fun append(piece: String) {
            // Overlapping ranges each receive the same piece.
            for (id in open) {
                if (id in full) continue
                // The limit is tested before appending, so a target can overrun by one piece.
                // prefix cuts it back to ANCHOR_LIMIT when the result is built.
                val target = text.getOrPut(id) { StringBuilder() }
                // Grapheme-aware rather than a raw UTF-16 index, so the cap
                // always lands on a complete user-perceived character.
                if (atLeast(target, ANCHOR_LIMIT)) full.add(id) else target.append(piece)
            }
        }

        // The first appearance of an id fixes its position in the sorted output.
        private fun note(id: String) {
            if (seen.add(id)) order.add(id)
        }

        override fun startElement(uri: String?, name: String?, qName: String, attrs: Attributes) {
            // Flushing at each boundary attributes text to the ranges open when it was read,
            // before this element opens or closes any.
            flush()
            when (qName) {
                "w:commentRangeStart" -> attrs.getValue("w:id")?.let {
                    note(it)
                    // An id opened twice appears twice in open. The matching end removes every
                    // copy.
                    open.add(it)
                }
                "w:commentRangeEnd" -> attrs.getValue("w:id")?.let { id ->
                    open.removeAll { x -> x == id }
                }
                "w:t" -> inText = true
                // Breaks and tabs count as a single space.
                "w:br", "w:cr", "w:tab" -> if (open.isNotEmpty()) append(" ")
                "w:commentReference" -> attrs.getValue("w:id")?.let(::note)
            }
        }

        override fun endElement(uri: String?, name: String?, qName: String) {
            flush()
            when (qName) {
                "w:t" -> inText = false
                // One space per paragraph end.
                "w:p" -> if (open.isNotEmpty()) append(" ")
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // Text outside any open range is not kept.
            if (inText && open.isNotEmpty()) pending.append(ch, start, length)
        }

        override fun finish() = flush()
    }

    /** Whether [text] reaches [limit] graphemes; walks only as far as needed. */
    private fun atLeast(text: CharSequence, limit: Int): Boolean {
        // A grapheme spans at least one UTF-16 char, so fewer chars than limit cannot reach limit
        // graphemes.
        if (text.length < limit) return false
        return graphemesEnd(text.toString(), limit) >= 0
    }

    /** End offset of the [count]-th grapheme, or -1 when there are fewer. */
    private fun graphemesEnd(text: String, count: Int): Int {
        val bi = BreakIterator.getCharacterInstance(Locale.ROOT)
        bi.setText(text)
        var end = 0
        repeat(count) {
            end = bi.next()
            // DONE is -1: the text ran out before count boundaries.
            if (end == BreakIterator.DONE) return -1
        }
        return end
    }

    /**
     * Cuts [text] after [limit] graphemes, so a cluster is never split;
     * shorter text is returned as is.
     */
    private fun prefix(text: String, limit: Int): String {
        // The same shortcut applies: limit chars or fewer cannot exceed limit graphemes. For
        // example, with a limit of 4,000, text of 3,999 chars is returned untouched.
        if (text.length <= limit) return text
        val end = graphemesEnd(text, limit)
        return if (end < 0) text else text.substring(0, end)
    }

    private const val DOCUMENT = "word/document.xml"
    private const val COMMENTS = "word/comments.xml"
    private const val EXTENDED = "word/commentsExtended.xml"

    /**
     * The characters trimmed from comment text: ASCII whitespace, NEL, NBSP,
     * 0x1680, 0x2000..0x200b, the line and paragraph separators, 0x202f,
     * 0x205f and 0x3000.
     */
    private fun Char.isFoundationWhitespace(): Boolean = when (this) {
        ' ', '\t', '\n', 0x0B.toChar() /*VT*/, 0x0C.toChar() /*FF*/, '\r',
        0x0085.toChar(), 0x00A0.toChar(),
        0x1680.toChar(),
        in 0x2000.toChar()..0x200B.toChar(),
        0x2028.toChar(), 0x2029.toChar(),
        0x202F.toChar(), 0x205F.toChar(), 0x3000.toChar(),
            -> true
        else -> false
    }

    /** Why a document could not be read. */
    sealed class Failure(message: String) : Exception(message) {
        class NotDocx : Failure("not a Word document (.docx)")
        class Corrupt : Failure("the .docx is damaged")
        class TooLarge : Failure("a part of the .docx is too large")
        class UnsupportedMethod(val method: Int) : Failure("the .docx uses compression method $method")
    }
}
