package com.bradania.respond.ui

import com.bradania.common.ClientInfo
import com.bradania.common.CrashReporting
import com.bradania.common.Prefs
import com.bradania.common.TelemetrySink
import com.bradania.respond.core.FamilyApp
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** What the shared UI needs from each platform. */
interface RespondPlatform {
    /** The platform name. */
    val name: String

    /** True when running a release build. */
    val isRelease: Boolean

    /** The API base URL. */
    val apiBase: String get() = "https://app-maker.example"

    /** Open an address on the platform. */
    fun openUrl(url: String)

    /** The launch-time options (see [LaunchOptions]); the default is "no scene". */
    val launch: LaunchOptions get() = LaunchOptions.NONE

    /** Format a date in the medium localized style, falling back to ISO form. */
    fun formatDate(day: LocalDate, locale: Locale): String =
        runCatching {
            // runCatching catches any exception from localized formatting and returns
            // LocalDate.toString(), the ISO year-month-day form.
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(day)
        }.getOrDefault(day.toString())

    /** The folder for user data. */
    val appFolder: File

    /** The preference store. */
    val prefs: Prefs

    /** The languages the app offers. */
    val languages: List<String>

    /** The client identity. */
    val client: ClientInfo

    /** The family page for an app, its key, and the family apps. */
    fun familyPage(app: FamilyApp): String
    /**
     * Has no default, so every platform must supply it, along with familyPage and familyApps.
     */
    val familyPageKey: String
    /**
     * Every platform lists these itself. Under the default familyInstalled each one counts as not
     * installed, and the default openFamilyApp does nothing.
     */
    val familyApps: List<FamilyApp>

    /** Whether a family app is installed; "no" by default. */
    fun familyInstalled(app: FamilyApp): Boolean = false

    /** Open a family app; no-op by default. */
    fun openFamilyApp(app: FamilyApp) {}

    /** True when this build updates outside an app store. */
    val sideload: Boolean get() = false

    /** The observability debug switch. */
    val observabilityDebug: Boolean get() = false

    /** The TelemetryDeck app id. */
    val telemetryDeckAppId: String? get() = null

    /** Open the platform's file picker for one Word document. */
    suspend fun pickDocument(): PickedDocument?

    /** Read a remembered document back from its source (a path or a URI), or null when gone. */
    suspend fun readDocument(location: String): ByteArray?

    /** The clipboard as plain text; null when it holds none. */
    fun clipboardText(): String?

    /** Put the response table on the clipboard, as plain text and HTML. */
    fun copyTable(text: String, html: String)

    /** The TelemetrySink for this platform's TelemetryDeck signal path. */
    val telemetrySink: TelemetrySink? get() = null

    /** The CrashReporting for this platform's crash-report path. */
    val crashReporting: CrashReporting? get() = null
}
