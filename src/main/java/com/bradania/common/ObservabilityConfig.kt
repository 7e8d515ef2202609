package com.bradania.common

import java.net.URI
import java.util.UUID

object ObservabilityConfig {

    /** The trimmed DSN if it is an https URI with user info and a dotted host,
     *  or null. */
    fun validDsn(value: String?): String? {
        val dsn = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val uri = runCatching { URI(dsn) }.getOrNull() ?: return null
        val scheme = uri.scheme
        if (scheme != "https") return null
        if (uri.rawUserInfo.isNullOrEmpty()) return null
        // Host is null without a server authority. The dot check rejects single-label hosts such
        // as "localhost".
        if (uri.host == null || !uri.host.contains('.')) return null
        return dsn
    }

    /** The trimmed app id if it is a 36-character UUID, or null. */
    fun validAppId(value: String?): String? {
        val id = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // UUID.fromString accepts short forms like "1-1-1-1-1". The length check keeps only the
        // canonical 36-character form.
        if (runCatching { UUID.fromString(id) }.isFailure || id.length != 36) return null
        return id
    }
}
