package com.bradania.respond.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The response as shown: the rounds' letter, the text comments and the number of frontmatter rows.
 */
@Serializable
data class RespondView(
    val letter: Letter? = null,
    val comments: Comments? = null,
    /** How many rows the frontmatter takes at the very start of the file; 0 if there is none. */
    val rows: Int = 0,
) {
    /** The rounds' letter. */
    @Serializable
    data class Letter(
        val progress: String,
        val done: Int,
        val total: Int,
        val summary: String,
        val rounds: List<Round>,
    )

    /** One round. */
    @Serializable
    data class Round(
        val round: Int,
        val title: String? = null,
        val latest: Boolean,
        val intro: List<String>,
        val sections: List<Section>,
    )

    /** A section of a round: a short key, a title and the points. */
    @Serializable
    data class Section(
        val key: String,
        val title: String,
        val points: List<Point>,
    )

    /** A point of a section. */
    @Serializable
    data class Point(
        val id: String,
        val label: String,
        @SerialName("where") val place: String,
        val text: String,
        val status: String,
        val note: String,
        val mergeable: Boolean,
    )

    /** The letter of text comments. */
    @Serializable
    data class Comments(
        val progress: String,
        val done: Int,
        val total: Int,
        val groups: List<Group>,
    )

    /** One author's group of text comments. */
    @Serializable
    data class Group(
        val author: String,
        val comments: List<Comment>,
    )

    /** One reviewer comment. */
    @Serializable
    data class Comment(
        val id: String,
        val anchor: String,
        val text: String,
        val replies: List<DocComment.Reply>,
        val resolved: Boolean,
        val status: String,
        val note: String,
    )

    /**
     * One shared instance lives here. All of its properties are val, so every caller reads the
     * same unchanging object.
     */
    companion object {
        /**
         * Every field keeps its default: no letter, no comments, and rows 0, meaning the file has
         * no frontmatter. This is a data class, so a comparison with EMPTY using == holds for any
         * instance built the same way, not only this one.
         */
        val EMPTY = RespondView()
    }
}
