package com.bradania.respond.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Представление ответа: письмо раундов, текстовые комментарии и число строк frontmatter.
 */
@Serializable
data class RespondView(
    val letter: Letter? = null,
    val comments: Comments? = null,
    /** Сколько строк занимает frontmatter в самом начале файла. 0 если его нет вовсе. */
    val rows: Int = 0,
) {
    /** Письмо раундов. */
    @Serializable
    data class Letter(
        val progress: String,
        val done: Int,
        val total: Int,
        val summary: String,
        val rounds: List<Round>,
    )

    /** Один раунд. */
    @Serializable
    data class Round(
        val round: Int,
        val title: String? = null,
        val latest: Boolean,
        val intro: List<String>,
        val sections: List<Section>,
    )

    /** Раздел раунда: короткая метка, подпись и пункты. */
    @Serializable
    data class Section(
        val key: String,
        val title: String,
        val points: List<Point>,
    )

    /** Пункт раздела. */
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

    /** Письмо текстовых правок. */
    @Serializable
    data class Comments(
        val progress: String,
        val done: Int,
        val total: Int,
        val groups: List<Group>,
    )

    /** Группа текстовой рецензии по автору. */
    @Serializable
    data class Group(
        val author: String,
        val comments: List<Comment>,
    )

    /** Один комментарий рецензента. */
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
