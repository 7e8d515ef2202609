package com.bradania.common

import java.security.MessageDigest

/** Lowercase-hex SHA-256 of [text]. Shared by the digest-based Telemetry/DSN guards. */
internal fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
