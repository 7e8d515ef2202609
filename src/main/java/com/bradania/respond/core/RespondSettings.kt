/*
 * Reads and writes respond's analytics settings through a Prefs store, with each value kept as a
 * string under a "respond."-prefixed key. The analytics ID and the first-session date are created
 * on first read and saved, so later reads return the same value. Boolean flags are stored as
 * "true"/"false" text.
 */
package com.bradania.respond.core

import com.bradania.common.Prefs
import java.time.LocalDate
import java.util.UUID

/**
 * Analytics-related settings.
 * - firstSession is stored only as a yyyy-MM-dd date (day granularity), never as a full Instant.
 * - shareUsage defaults to true.
 */
class RespondSettings(private val prefs: Prefs) {

    companion object {
        const val ANALYTICS_ID       = "respond.analyticsId"
        const val FIRST_SESSION_DATE = "respond.firstSessionDate"
        const val NEW_INSTALL_SENT   = "respond.newInstallSent"
        const val SHARE_USAGE        = "respond.shareUsage"
        const val START_PASSED       = "respond.startPassed"
        const val PREFIX             = "respond"
    }

    /**
     * Makes a random UUID only when the key is absent. The synchronized getter keeps two
     * concurrent first reads on one instance from saving different IDs.
     */
    val analyticsId: String
        @Synchronized get() {
        var id = prefs.string(ANALYTICS_ID)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.putString(ANALYTICS_ID, id)
        }
        return id
    }

    /** Day-granular (yyyy-MM-dd), never a full Instant. */
    val firstSessionDate: String
        /**
         * Set on first read from LocalDate.now(), so the day comes from the system default time
         * zone.
         */
        @Synchronized get() {
        var date = prefs.string(FIRST_SESSION_DATE)
        if (date == null) {
            date = LocalDate.now().toString()   // ISO-8601 yyyy-MM-dd
            prefs.putString(FIRST_SESSION_DATE, date)
        }
        return date
    }

    /**
     * Any stored text other than exactly "true", including a missing key, reads as false.
     */
    var newInstallSent: Boolean
        get() = prefs.string(NEW_INSTALL_SENT) == "true"
        set(value) = prefs.putString(NEW_INSTALL_SENT, value.toString())

    /**
     * A missing or unparsable value reads as true. toBooleanStrictOrNull accepts only exact "true"
     * or "false".
     */
    var shareUsage: Boolean
        get() = prefs.string(SHARE_USAGE)?.toBooleanStrictOrNull() ?: true
        set(value) = prefs.putString(SHARE_USAGE, value.toString())

    var startPassed: Boolean
        get() = prefs.string(START_PASSED) == "true"
        set(value) = prefs.putString(START_PASSED, value.toString())
}
