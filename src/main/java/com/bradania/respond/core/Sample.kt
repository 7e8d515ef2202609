/*
 * Builds a demo Project from bundled resources: it reads a letter text and a JSON map from
 * language code to content, and pastes the letter into an empty file. It then applies status and
 * note marks to letter points, matched by label, and to comments, matched by id. Each core edit
 * returns a new file value that the next edit receives.
 */
package com.bradania.respond.core

import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** The bundled sample project. */
object Sample {

    /**
     * Letter marks find a point by label and comment marks by id; an empty note leaves the note
     * unset.
     */
    @Serializable data class Mark(
        val label: String? = null,
        val id: String? = null,
        val status: String,
        val note: String,
    )

    @Serializable data class Content(
        val documentName: String,
        val comments: List<DocComment>,
        val letterMarks: List<Mark>,
        val commentMarks: List<Mark>,
    )

    /**
     * Returns null when no resource exists at the path; the bytes are decoded as UTF-8.
     */
    private fun resource(path: String): String? =
        Sample::class.java.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }

    fun letter(): String? = resource("/respond/Sample/letter.txt")

    /**
     * Builds the sample project; null if the bundled resources are missing or unreadable,
     * have no content for the language or English, or the letter can't be pasted.
     */
    suspend fun make(core: RespondCore, today: LocalDate = LocalDate.now()): Project? {
        val letterText = letter() ?: return null
        val json = resource("/respond/Sample/sample.json") ?: return null
        // Malformed JSON yields null instead of throwing.
        val content = runCatching {
            RespondCore.JSON.decodeFromString(MapSerializer(String.serializer(), Content.serializer()), json)
        }.getOrNull() ?: return null
        // Falls back to the "en" entry when the core's language has none.
        val c = content[core.language] ?: content["en"] ?: return null

        var file = core.paste(core.emptyFile(), letterText, today)?.file ?: return null
        // Gathers sections from all rounds; the list is empty when the view has no letter.
        val sections = core.view(file, null).letter?.rounds.orEmpty().flatMap { it.sections }
        // First point id for each label
        val byLabel = sections.flatMap { it.points }.groupBy { it.label }
            .mapValues { it.value.first().id }

        for (m in c.letterMarks) {
            // Marks with no label, or a label matching no point, are skipped.
            val id = m.label?.let { byLabel[it] } ?: continue
            file = core.setStatus(file, id, m.status)
            if (m.note.isNotEmpty()) file = core.setNote(file, id, m.note)
        }
        for (m in c.commentMarks) {
            // If several comments share an id, only the first is updated.
            val comment = c.comments.firstOrNull { it.id == m.id } ?: continue
            file = core.setCommentStatus(file, comment, m.status)
            if (m.note.isNotEmpty()) file = core.setCommentNote(file, comment, m.note)
        }
        return Project(title = core.t("sampleTitle"), points = file, comments = c.comments,
            documentName = c.documentName, sample = true)
    }
}
