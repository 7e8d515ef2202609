package com.bradania.common

/**
 * Pure decision over an [AppUpdateInfo]: does the running build need to be upgraded, and
 * how urgently. Kept stateless and free of I/O so it can be unit tested directly.
 *
 * Compares on the dotted version first and, only when a build number is known on *both*
 * sides, on that number as well.
 */
object AppUpdatePolicy {

    enum class Kind { NONE, RECOMMENDED, REQUIRED }

    /**
     * noticeKey example: version "2.1.0" with build 45 gives "2.1.0+45"; with neither known it is
     * "+".
     */
    data class Decision(
        val kind: Kind,
        val version: String? = null,
        val build: Int? = null,
        val url: String? = null,
    ) {
        /** Identity of this notice, built from the target version and build. */
        val noticeKey: String get() = "${version.orEmpty()}+${build ?: ""}"

        companion object {
            val NONE = Decision(Kind.NONE)
        }
    }

    /** Re-check interval (six hours). */
    const val CHECK_INTERVAL_MILLIS: Long = 6L * 60 * 60 * 1000

    /**
     * Evaluate a running [version] (+ optional [build]) against [info]. Returns [Kind.REQUIRED]
     * when below the mandatory floor, otherwise [Kind.RECOMMENDED] when below latest,
     * otherwise [Kind.NONE]. An unparseable running version always yields [Kind.NONE].
     */
    fun decide(version: String, build: Int?, info: AppUpdateInfo): Decision {
        // This return comes before any build comparison, so a build below the floor cannot force
        // REQUIRED when the version is unparseable.
        if (!AppUpdateInfo.isVersion(version)) return Decision.NONE
        // Surface the highest known target rather than the threshold that was crossed: the notice
        // points at the newest build even when the floor lags behind latest.
        val targetVersion = listOfNotNull(info.latestVersion, info.minimumVersion)
            .maxWithOrNull { a, b -> AppUpdateInfo.compareVersions(a, b) }
        // A build is reported only when the running build is known, matching belowBuild, which
        // never compares an unknown build.
        val targetBuild = if (build == null) null
        else listOfNotNull(info.latestBuild, info.minimumBuild).maxOrNull()

        return when {
            // REQUIRED is tested first because a build below the floor is usually below latest
            // too; swapping the branches would downgrade it to RECOMMENDED.
            below(version, info.minimumVersion) || belowBuild(build, info.minimumBuild) ->
                Decision(Kind.REQUIRED, targetVersion, targetBuild, info.url)
            below(version, info.latestVersion) || belowBuild(build, info.latestBuild) ->
                Decision(Kind.RECOMMENDED, targetVersion, targetBuild, info.url)
            else -> Decision.NONE
        }
    }

    /** True when the running dotted version is older than [floor]; an absent floor never
     * gates. */
    private fun below(version: String, floor: String?): Boolean =
        floor != null && AppUpdateInfo.compareVersions(version, floor) < 0

    /** Build-number counterpart of [below]: comparable only when both the running build and
     * the floor are known. */
    private fun belowBuild(build: Int?, floor: Int?): Boolean =
        build != null && floor != null && build < floor

    /** Whether a fresh fetch is due given the last successful check time. [lastCheckedAtMillis]
     * null means never checked. */
    fun isStale(lastCheckedAtMillis: Long?, nowMillis: Long): Boolean =
        lastCheckedAtMillis == null ||
            nowMillis - lastCheckedAtMillis >= CHECK_INTERVAL_MILLIS ||
            // A backwards clock jump would yield a future timestamp; treat it as stale to recover.
            nowMillis < lastCheckedAtMillis
}
