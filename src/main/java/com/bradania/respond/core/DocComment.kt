package com.bradania.respond.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A review/comment thread on a shared document: the comment itself, its optional anchor
 * within the text, whether it is resolved, and its replies.
 *
 * [created] is only written when set; [resolved], [anchor] and [replies] are always written.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DocComment(
    val id: String,
    val author: String,
    val text: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val created: String? = null,
    @EncodeDefault
    val resolved: Boolean = false,
    @EncodeDefault
    val anchor: String = "",
    @EncodeDefault
    val replies: List<Reply> = emptyList(),
) {
    /** A reply within a comment thread. */
    @Serializable
    data class Reply(val author: String, val text: String)
}
