package com.bradania.respond.core

import com.bradania.common.CrashReporting
import com.bradania.common.Telemetry
import com.bradania.common.TelemetrySink

/**
 * The Respond telemetry module, on the shared Telemetry machinery.
 *
 * Signals carry only flags, fixed kinds and banded counts: a split records
 * how many points it found and how many reviewers it named, banded.
 *
 * Usage sharing and crash reporting follow the same consent switch.
 */
class RespondTelemetry(
    private val settings: RespondSettings,
    sink: TelemetrySink?,
    appId: String?,
    isRelease: Boolean,
    private val sendingEnabled: Boolean,
    private val crashReporting: CrashReporting?,
) {
    private val telemetry =
        Telemetry(
            "Respond.",
            sink,
            appId,
            RespondIds.telemetryGuard,
            isRelease,
            sendingEnabled,
            { settings.firstSessionDate },
            { settings.analyticsId },
        )

    /**
     * Sharing needs all three: sending enabled for this build, the user's shareUsage consent, and
     * Getting Started passed. Before passStart nothing is shared.
     */
    fun isSharingAllowed(): Boolean =
        Telemetry.sharingAllowed(sendingEnabled, settings.shareUsage, settings.startPassed)

    /** Runs right after the app starts. */
    fun start() {
        // Provision the install date before anything goes out, so the signal
        // goes out with it.
        settings.firstSessionDate
        // Applied before the first signal, so "launched" goes out only when sharing is allowed.
        applySharing()
        signal("launched")
    }

    /** Getting Started is done; start counting from here on. */
    fun passStart() {
        // Runs once; later calls leave the settings and the sharing state as they are.
        if (settings.startPassed) return
        // Must be set before applySharing, which reads startPassed through isSharingAllowed.
        settings.startPassed = true
        applySharing()
    }

    // Telemetry and crash reporting switch together: one knob.
    fun applySharing() {
        val allowed = isSharingAllowed()
        telemetry.apply(allowed)
        crashReporting?.apply(allowed)
        // The new-install signal goes out once per install. It is sent only while telemetry runs,
        // so a launch without consent does not use it up.
        if (telemetry.running && !settings.newInstallSent) {
            telemetry.newInstall()
            settings.newInstallSent = true
        }
    }

    // ---- The signals ---------------------------------------------------

    /** A sample was opened. */
    fun sampleOpened() = signal("sample.opened")

    /** A review letter was split, in the first round or a later one. */
    fun letterSplit(first: Boolean, reviewers: Int, points: Int) = signal(
        "letter.split",
        mapOf(
            "round" to if (first) "first" else "next",
            "reviewers" to reviewerBand(reviewers),
            "points" to pointBand(points),
        )
    )

    /** A Word document was opened. */
    fun documentOpened(comments: Int, again: Boolean) = signal(
        "document.opened",
        mapOf("comments" to pointBand(comments), "again" to again.toString())
    )

    /** A Word document failed to open. */
    fun documentFailed(again: Boolean) = signal("document.failed", mapOf("again" to again.toString()))

    /** A comment or a point moved to one of the known statuses. */
    fun statusChanged(comment: Boolean, to: String) {
        // Statuses outside RespondCore.STATUSES are dropped, so free text never leaves as a
        // parameter.
        if (to !in RespondCore.STATUSES) return
        signal("status.changed", mapOf("kind" to if (comment) "comment" else "point", "to" to to))
    }

    /** Cut points apart or joined back. */
    fun pointsEdited(merge: Boolean) =
        signal("points.edited", mapOf("action" to if (merge) "merge" else "split"))

    /** The response table was copied. */
    fun tableCopied() = signal("table.copied")

    /** An update screen was put in front of a user. */
    fun updateShown(required: Boolean) =
        signal("update.shown", mapOf("kind" to if (required) "required" else "recommended"))

    /** A family app was opened. */
    fun familyOpened(app: FamilyApp, installed: Boolean) = signal(
        "family.opened", mapOf("app" to app.id.lowercase(), "installed" to installed.toString())
    )

    private fun signal(name: String, parameters: Map<String, String> = emptyMap()) {
        telemetry.signal(name, parameters)
    }

    companion object {
        /** Reviewer counts leave as bands, never as the exact number. */
        fun reviewerBand(count: Int): String = when {
            // Negative counts band as "0"; for example, 5 reviewers leave as "3+".
            count <= 0 -> "0"
            count == 1 -> "1"
            count == 2 -> "2"
            else -> "3+"
        }

        /** Point counts leave as bands; a letter's exact size stays private. */
        fun pointBand(count: Int): String = when {
            // For example, 12 points leave as "10-29" and 30 or more as "30+".
            count <= 0 -> "0"
            count <= 9 -> "1-9"
            count <= 29 -> "10-29"
            else -> "30+"
        }
    }
}
