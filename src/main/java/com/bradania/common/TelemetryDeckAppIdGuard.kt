package com.bradania.common

/**
 * Guards the opt-in telemetry pipeline against a misrouted production identifier by comparing SHA-256 digests
 * of the normalized App ID. Only the expected digest unlocks a release start; an identifier known to belong to
 * another product is refused; any other identifier is accepted only in a non-release build.
 *
 * The constructor takes the digests, so a test can pin the logic with explicit fixtures.
 */
class TelemetryDeckAppIdGuard(
    val expectedDigest: String,
    val otherDigests: List<String>,
) {
    enum class Verdict { MISSING, EXPECTED, OTHER_PRODUCT, UNKNOWN }

    /** App IDs are compared uppercased and whitespace-stripped. */
    companion object {
        /**
         * Example: " ab c\n" normalizes to "ABC".
         */
        fun normalize(appId: String): String = appId.filterNot(Char::isWhitespace).uppercase()
        fun digest(appId: String): String = sha256(normalize(appId))
    }

    /**
     * Normalizing before validAppId means validation sees the uppercased, stripped form. Null or
     * invalid input gives MISSING. The second normalize inside digest does nothing more.
     */
    fun verdict(appId: String?): Verdict =
        verdictOfDigest(digest(ObservabilityConfig.validAppId(appId?.let { normalize(it) }) ?: return Verdict.MISSING))

    /** Compares a digest, so the logic can be tested with fixtures instead of a real App ID. */
    fun verdictOfDigest(digest: String): Verdict = when (digest) {
        // The expected digest is matched first, so it wins even if otherDigests also lists it.
        expectedDigest -> Verdict.EXPECTED
        in otherDigests -> Verdict.OTHER_PRODUCT
        else -> Verdict.UNKNOWN
    }

    /**
     * The gate evaluated before sending may start. Only the expected identifier unlocks a release start; a missing
     * identifier or one of another product is always rejected; an unknown one is accepted only in a non-release build.
     */
    fun mayStart(verdict: Verdict, isRelease: Boolean): Boolean = when (verdict) {
        Verdict.EXPECTED -> true
        Verdict.MISSING, Verdict.OTHER_PRODUCT -> false
        // Debug builds may send with an unrecognized ID, but release builds never do.
        Verdict.UNKNOWN -> !isRelease
    }
}
