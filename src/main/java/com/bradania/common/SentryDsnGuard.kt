package com.bradania.common

/**
 * Guards the opt-in crash-reporting pipeline against a misrouted production DSN, mirroring
 * [TelemetryDeckAppIdGuard] for TelemetryDeck: a release build may start only when the SHA-256 of the DSN's
 * project part matches [expectedProjectDigest], so only the digest ships in the build config.
 */
class SentryDsnGuard(val expectedProjectDigest: String) {
    companion object {
        /** The DSN without whitespace, scheme, credentials and trailing slashes, lowercased. */
        fun project(dsn: String): String =
            dsn.filterNot { it.isWhitespace() }
                .replace(Regex("^[A-Za-z]+://"), "")
                .replace(Regex("^[^@/]*@"), "")
                .replace(Regex("/+$"), "")
                .lowercase()
    }

    /**
     * Scheme, credentials, whitespace, trailing slashes and case do not change the digest, so a
     * different key for the same project still matches.
     */
    fun isOwnProject(dsn: String): Boolean = sha256(project(dsn)) == expectedProjectDigest

    /** The fail-closed gate: a release build may start only against our project. */
    fun mayStart(dsn: String, isRelease: Boolean): Boolean = !isRelease || isOwnProject(dsn)
}
