package com.bradania.respond.core

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * created and updated call now() separately, so on construction they can differ by a second.
 * They and sample are always written out, even when equal to their defaults.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Project(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val title: String,
    @EncodeDefault
    val created: String = now(),
    @EncodeDefault
    val updated: String = now(),
    val points: String,
    val comments: List<DocComment>? = null,
    val documentName: String? = null,
    val documentLocation: String? = null,
    @EncodeDefault
    val sample: Boolean = false
) {
    companion object {
        /**
         * Truncating to whole seconds keeps the ISO-8601 string free of fractions, e.g.
         * "T10:15:30Z" rather than "T10:15:30.123Z".
         */
        fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    }
}
