package com.bradania.respond.core

import com.bradania.common.JsCore
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Host side of `respond-core.js`: parsing, rendering and editing of the respond file all run in the
 * script, held by a [JsCore]. Every call falls back to a harmless value when the script fails.
 */
class RespondCore private constructor(
    private val js: JsCore,
    val language: String,
    private val strings: Map<String, String>,
) {

    /** The fixed review statuses. */
    val statuses: List<String> = STATUSES

    /** UI string for [key] in the loaded language; the key itself when absent. */
    fun t(key: String): String = strings[key] ?: key

    /** Whether the loaded language is written right to left. */
    val isRightToLeft: Boolean
        get() = language in RIGHT_TO_LEFT

    /** Status label, localized. */
    fun statusName(status: String): String = t("status.$status")

    /** The file decomposed for display. [comments] is the review of the open file, null for a fresh parse. */
    suspend fun view(points: String, comments: List<DocComment>?): RespondView {
        // A throwing call, a null answer and undecodable JSON all end in RespondView.EMPTY.
        val json = runCatching {
            js.string("view", points, comments?.let { commentsJson(it) }, language)
        }.getOrNull() ?: return RespondView.EMPTY
        return runCatching { JSON.decodeFromString(RespondView.serializer(), json) }
            .getOrDefault(RespondView.EMPTY)
    }

    /** Merges a pasted [letter] into [points]; null when the script fails or answers nothing. */
    suspend fun paste(points: String, letter: String, today: LocalDate = LocalDate.now()): Pasted? {
        val json = runCatching {
            // LocalDate.toString() gives the ISO yyyy-MM-dd form.
            js.string("paste", points, letter, today.toString(), language)
        }.getOrNull() ?: return null
        return runCatching { JSON.decodeFromString(Pasted.serializer(), json) }.getOrNull()
    }

    suspend fun setStatus(points: String, id: String, status: String): String =
        edit("setStatus", points, id, status)

    suspend fun setNote(points: String, id: String, note: String): String =
        edit("setNote", points, id, note)

    suspend fun merge(points: String, id: String): String =
        edit("merge", points, id)

    /**
     * Unlike the edits, a failure here yields null instead of the unchanged points.
     */
    suspend fun split(points: String, id: String): String? =
        runCatching { js.string("split", points, id, -1) }.getOrNull()

    suspend fun clearLetters(points: String): String =
        edit("clearLetters", points)

    /**
     * The comment crosses to the script as JSON text.
     */
    suspend fun setCommentStatus(points: String, comment: DocComment, status: String): String =
        edit("setCommentStatus", points, JSON.encodeToString(DocComment.serializer(), comment), status)

    suspend fun setCommentNote(points: String, comment: DocComment, note: String): String =
        edit("setCommentNote", points, JSON.encodeToString(DocComment.serializer(), comment), note)

    suspend fun emptyFile(): String = runCatching { js.string("emptyFile") }.getOrNull() ?: ""

    /** The location table for [points]; empty text and html when the script fails. */
    suspend fun table(points: String, comments: List<DocComment>?): Table {
        val json = runCatching {
            js.string("table", points, comments?.let { commentsJson(it) }, language)
        }.getOrNull() ?: return Table("", "")
        return runCatching { JSON.decodeFromString(Table.serializer(), json) }
            .getOrDefault(Table("", ""))
    }

    /**
     * Closes at once, while closeWhenIdle leaves the timing to JsCore.
     */
    fun close() = js.close()

    suspend fun closeWhenIdle() {
        js.closeWhenIdle()
    }

    /** Runs the edit [name] on [points]; the unchanged [points] when the script fails. */
    private suspend fun edit(name: String, points: String, vararg arguments: Any?): String =
        runCatching { js.string(name, points, *arguments) }.getOrNull() ?: points

    @Serializable
    data class Pasted(
        val file: String,
        val reviewers: Int,
        val points: Int,
        val summary: String,
    )

    @Serializable
    data class Table(
        val text: String,
        val html: String,
    )

    companion object {
        /** Script API version; loading refuses a script that speaks another. */
        const val API: Int = 1

        const val RESOURCE = "/respond/respond-core.js"

        /** The fixed review statuses. */
        val STATUSES: List<String> = listOf("open", "change", "no-change", "discuss", "done")

        private val RIGHT_TO_LEFT: Set<String> = setOf("ar", "he", "ur")

        /**
         * Unknown keys are ignored, so extra fields in the script's answers do not break decoding.
         */
        internal val JSON = Json { ignoreUnknownKeys = true }

        private fun commentsJson(comments: List<DocComment>): String =
            JSON.encodeToString(ListSerializer(DocComment.serializer()), comments)

        /** The bundled script text. */
        fun script(): String {
            // A missing resource throws IllegalArgumentException with this message.
            val stream = requireNotNull(RespondCore::class.java.getResourceAsStream(RESOURCE)) {
                "no $RESOURCE in the app"
            }
            return stream.use { it.readBytes().decodeToString() }
        }

        /**
         * The default script is read from the resource again on every call that omits it.
         */
        suspend fun load(preferred: List<String>, script: String = script()): RespondCore {
            val js = JsCore.load(script, "RespondCore", "respond-core.js")
            try {
                val api = (js.property("api") as? Number)?.toInt()
                // A missing or non-numeric "api" property reads as null and fails this check just
                // like a mismatched number.
                check(api == API) {
                    "respond-core.js speaks api $api, the app $API"
                }
                // An empty preference list asks for "en", and a null answer from the script also
                // settles on "en".
                val language = js.string("languageFor", preferred.firstOrNull() ?: "en") ?: "en"
                // A null answer decodes as an empty map, so t() then returns every key unchanged.
                val strings = JSON.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()),
                    js.string("strings", language) ?: "{}"
                )
                return RespondCore(js, language, strings)
            } catch (thrown: Throwable) {
                js.close()
                throw thrown
            }
        }
    }
}
