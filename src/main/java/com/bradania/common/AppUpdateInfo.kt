package com.bradania.common

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * One update answer about one platform.
 *
 * A field is allowed to be missing. Missing is not the same as empty.
 */
data class AppUpdateInfo(
    val minimumVersion: String? = null,
    val minimumBuild: Int? = null,
    val latestVersion: String? = null,
    // A missing latestBuild is missing. It does not mean zero.
    val latestBuild: Int? = null,
    val url: String? = null,
    // One message per language, keyed by the tag the server sent (e.g. "en").
    val messages: Map<String, String> = emptyMap(),
) {
    /**
     * The message for [languageTag]: exact tag first, then the part before "-", then
     * "en", else null. So "pt-BR" takes a "pt" message.
     */
    fun messageFor(languageTag: String): String? {
        // Case and separator are normalized first, so "PT_br" matches a "pt-BR" key.
        val tag = languageTag.lowercase().replace('_', '-')
        messages.entries.firstOrNull { it.key.lowercase() == tag }?.let { return it.value }
        val lead = tag.substringBefore('-')
        messages.entries.firstOrNull { it.key.lowercase() == lead }?.let { return it.value }
        // This last lookup is by the exact key "en", with no case folding.
        return messages["en"]
    }

    companion object {
        val NONE = AppUpdateInfo()

        // One to four dot-separated numeric parts.
        private val VERSION = Regex("[0-9]{1,9}(\\.[0-9]{1,9}){0,3}")

        // Longer messages are cut to this length.
        const val MAXIMUM_MESSAGE_LENGTH = 500

        /**
         * Spaces and tabs at either end are allowed; "1.2.3.4.5" and "1.a" are not.
         */
        fun isVersion(s: String): Boolean = VERSION.matches(s.trimSpaces())

        /** Positive when [a] is the newer version. Compares numeric components only. */
        fun compareVersions(a: String, b: String): Int {
            // Non-integer parts and missing parts count as 0: "1.2" equals "1.2.0", and "1.10" is
            // newer than "1.9".
            val x = a.trimSpaces().split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.trimSpaces().split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val xi = x.getOrElse(i) { 0 }
                val yi = y.getOrElse(i) { 0 }
                if (xi != yi) return if (xi < yi) -1 else 1
            }
            return 0
        }

        // The whole platforms map. Throws when the body is not this API's.
        private fun platforms(body: String): JsonObject {
            // A parse failure and a non-object root both end as IllegalArgumentException.
            val root = runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonObject
                ?: throw IllegalArgumentException("not the app-update API's body")
            return root["platforms"] as? JsonObject
                ?: throw IllegalArgumentException("no platforms")
        }

        /**
         * One platform's answer. Unknown keys elsewhere in the body are ignored.
         *
         * Throws when the body is not this API's.
         */
        fun decode(body: String, platform: String): AppUpdateInfo =
            entry(platforms(body)[platform])

        /**
         * The platform's part in the server's own shape — `{"platforms":{"android":{..}}}`
         * and nothing else — or null when the body is not this API's.
         */
        fun ownPart(body: String, platform: String): String? = runCatching {
            // A missing or non-object entry becomes {}, so the result keeps the API's shape.
            val part = platforms(body)[platform] as? JsonObject ?: JsonObject(emptyMap())
            buildJsonObject { put("platforms", JsonObject(mapOf(platform to part))) }.toString()
        }.getOrNull()

        private fun entry(value: JsonElement?): AppUpdateInfo {
            // An absent or non-object entry leaves every field missing.
            val e = value as? JsonObject ?: return NONE
            return AppUpdateInfo(
                minimumVersion = version(e["minimumVersion"]),
                minimumBuild = build(e["minimumBuild"]),
                latestVersion = version(e["latestVersion"]),
                latestBuild = build(e["latestBuild"]),
                url = link(e["url"]),
                messages = (e["message"] as? JsonObject)
                    ?.mapNotNull { (tag, text) ->
                        val value = (text as? JsonPrimitive)?.takeIf { it.isString }?.content
                            ?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                        // Non-string and blank messages were dropped; kept text is trimmed, then
                        // cut.
                        tag to value.take(MAXIMUM_MESSAGE_LENGTH)
                    }
                    ?.toMap()
                    ?: emptyMap(),
            )
        }

        private fun string(value: JsonElement?): String? =
            (value as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * The version is stored trimmed, so " 2.0 " becomes "2.0".
         */
        private fun version(value: JsonElement?): String? = string(value)?.takeIf { isVersion(it) }?.trimSpaces()

        // A build must be a JSON number holding a non-negative integer.
        private fun build(value: JsonElement?): Int? {
            val p = value as? JsonPrimitive ?: return null
            // A quoted build such as "12" is refused; 12.0, negatives and values beyond Int give
            // null too.
            if (p.isString) return null
            return p.content.toIntOrNull()?.takeIf { it >= 0 }
        }

        private fun link(value: JsonElement?): String? {
            val raw = string(value)?.trimSpaces() ?: return null
            // Only the ends were trimmed, so inner whitespace makes the link invalid.
            if (raw.any { it.isWhitespace() }) return null
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            if (uri.scheme.equals("market", ignoreCase = true)) {
                return raw.takeIf { !uri.schemeSpecificPart.isNullOrEmpty() }
            }
            if (!raw.startsWith("https://") && !raw.startsWith("http://")) return null
            return raw.takeIf { !uri.host.isNullOrEmpty() }
        }
    }
}
