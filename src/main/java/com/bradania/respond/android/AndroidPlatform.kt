/*
 * Provides the Android side of RespondPlatform: it reports client version data, stores preferences
 * and files in app-private storage, and handles opening links, picking and reading documents,
 * using the clipboard, detecting and launching related apps, and formatting dates. Picking a
 * document is a hand-off. pickDocument() parks a CompletableDeferred in pickWaiting and runs the
 * pickDocument callback on the main thread; whatever receives the picker's result must then call
 * picked() to resume it. All document bytes pass through read(), which enforces MAXIMUM_DOCUMENT.
 * External activities are launched through start(), which returns false instead of throwing.
 */
package com.bradania.respond.android

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.LocaleList
import android.provider.OpenableColumns
import android.text.format.DateFormat
import com.bradania.common.ClientInfo
import com.bradania.common.Prefs
import com.bradania.respond.core.FamilyApp
import com.bradania.respond.core.RespondIds
import com.bradania.respond.ui.LaunchOptions
import com.bradania.respond.ui.PickedDocument
import com.bradania.respond.ui.RespondPlatform
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidPlatform(
    private val context: Context,
    override val launch: LaunchOptions,
) : RespondPlatform {
    override val name: String = "android"
    /**
     * Read once at construction: a missing versionName becomes "?" and the build number is the
     * long version code rendered as text.
     */
    override val client: ClientInfo = context.packageManager.getPackageInfo(context.packageName, 0).let { info ->
        ClientInfo(
            RespondIds.PRODUCT,
            "android",
            info.versionName ?: "?",
            info.longVersionCode.toString(),
        )
    }

    override val isRelease: Boolean = true
    override val sideload: Boolean = true
    override val telemetryDeckAppId: String? =
        "TELEMETRYDECK_APP_ID_PLACEHOLDER".takeIf(String::isNotBlank)
    override val telemetrySink: AndroidTelemetryDeck = AndroidTelemetryDeck(context)
    override val observabilityDebug: Boolean = false
    override val crashReporting: AndroidCrashReporting = AndroidCrashReporting(context, client, isRelease)

    private val preferences = context.getSharedPreferences("bradania-respond", Context.MODE_PRIVATE)
    override val prefs: Prefs = object : Prefs {
        override fun string(key: String): String? = preferences.getString(key, null)
        override fun putString(key: String, value: String?) {
            // Writing null removes the key instead of storing null, and apply() persists
            // asynchronously.
            preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
        }
    }

    override val appFolder: File = context.filesDir.resolve("respond")

    /**
     * Since sideload is true, every FamilyApp entry is offered and familyPage returns download
     * URLs rather than Play listings.
     */
    override val familyApps: List<FamilyApp> = if (sideload) FamilyApp.entries else FamilyApp.forPlay()
    override val familyPageKey: String = if (sideload) "familyDownload" else "familyGooglePlay"

    fun reset() {
        appFolder.deleteRecursively()
        // commit() writes synchronously, so preferences are already cleared when reset returns.
        preferences.edit().clear().commit()
    }

    override val apiBase: String get() = Models.debugApiBase ?: super.apiBase
    /**
     * A non-null debug language is placed ahead of the system locales, so it takes precedence.
     */
    override val languages: List<String> get() = listOfNotNull(Models.debugLanguage) +
        LocaleList.getDefault().let { list ->
            (0 until list.size()).map { list[it].toLanguageTag() }
        }

    override fun openUrl(url: String) {
        // Play Store links are opened in the store app when it is available.
        val play = url.removePrefix("https://play.google.com/store/apps/details?id=")
            .takeIf { it != url }
        if (play != null && start(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$play")).setPackage(PLAY_STORE))) return
        // Reached when there is no Play link or the store app could not open it; mailto links use
        // ACTION_SENDTO so a mail app handles them.
        start(Intent(if (url.startsWith("mailto:")) Intent.ACTION_SENDTO else Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private var pickWaiting: CompletableDeferred<Uri?>? = null
    @Volatile
    var pickDocument: (() -> Unit)? = null
    /**
     * Called with the chosen Uri, or null on cancel, to resume the suspended pickDocument;
     * clearing pickWaiting makes later calls do nothing.
     */
    fun picked(uri: Uri?) {
        pickWaiting?.complete(uri)
        pickWaiting = null
    }

    override suspend fun pickDocument(): PickedDocument? {
        val launch = pickDocument
        if (launch == null) return null
        // An earlier unfinished pick is resolved with null so its caller does not hang forever.
        pickWaiting?.complete(null)
        val result = CompletableDeferred<Uri?>().also { pickWaiting = it }
        withContext(Dispatchers.Main) { launch() }
        val uri = result.await() ?: return null
        return withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            // Best effort: keeping read access lets readDocument reopen the stored location later,
            // and failure is ignored.
            runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst())
                        cursor.getString(0)
                    else null
                }
            }.getOrNull() ?: uri.lastPathSegment ?: "document"
            // Drops only the last extension: "report.final.pdf" gives "report.final", while ".env"
            // would become blank and so stays ".env".
            name.substringBeforeLast('.').ifBlank { name }
                .let { PickedDocument(it, read(uri), uri.toString()) }
        }
    }

    override suspend fun readDocument(location: String): ByteArray? = withContext(Dispatchers.IO) {
        // An unparsable location yields null rather than an exception.
        runCatching { Uri.parse(location) }.getOrNull()?.let(::read)
    }

    // Reads the whole document, giving up on anything larger than MAXIMUM_DOCUMENT.
    private fun read(uri: Uri): ByteArray? {
        // A failure to open or read, or a provider that returns no stream, yields null.
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use {
                val output = ByteArrayOutputStream()
                val data = ByteArray(65_536)
                var total = 0L
                while (true) {
                    val count = it.read(data)
                    if (count < 0)
                        break
                    total += count
                    // The check runs before writing, so the buffer never grows past the cap;
                    // return@use null still closes the stream.
                    if (total > MAXIMUM_DOCUMENT)
                        return@use null
                    output.write(data, 0, count)
                }
                output.toByteArray()
            }
        }.getOrNull()
    }

    /**
     * Looked up on every access and may be null, so each caller goes through safe calls.
     */
    private val clipboard get() = context.getSystemService(ClipboardManager::class.java)
    override fun clipboardText(): String? =
        runCatching {
            clipboard?.primaryClip?.let { clip ->
                if (clip.itemCount > 0)
                    // Only the first clip item is used, coerced to text; a blank or failed result
                    // becomes null.
                    clip.getItemAt(0)?.coerceToText(context)?.toString()
                else null
            }
        }.getOrNull()?.takeIf(String::isNotBlank)

    override fun copyTable(text: String, html: String) {
        // Puts an HTML clip with a plain-text fallback so both rich and plain paste targets work;
        // failures are ignored.
        runCatching { clipboard?.setPrimaryClip(ClipData.newHtmlText("Example App", text, html)) }
    }

    override fun familyPage(app: FamilyApp): String = if (sideload) app.downloadUrl("android") else app.playUrl
    override fun familyInstalled(app: FamilyApp): Boolean =
        try {
            context.packageManager.getPackageInfo(app.androidPackage, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) { false }

    override fun openFamilyApp(app: FamilyApp) {
        // If the package has no launch intent, nothing happens.
        context.packageManager.getLaunchIntentForPackage(app.androidPackage)?.let(::start)
    }

    override fun formatDate(day: LocalDate, locale: Locale): String =
        runCatching {
            // Builds a locale-ordered pattern containing year, abbreviated month and day; any
            // failure falls back to the shared implementation.
            DateTimeFormatter.ofPattern(
                DateFormat.getBestDateTimePattern(locale, "yMMMd"),
                locale,
            ).format(day)
        }.getOrElse { super.formatDate(day, locale) }

    private fun start(intent: Intent): Boolean =
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the activity start even when context is not an Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) { false }
        catch (_: SecurityException) { false }

    private companion object {
        const val PLAY_STORE = "com.android.vending"
        /**
         * 200 MiB, which is 209,715,200 bytes.
         */
        const val MAXIMUM_DOCUMENT = 200L * 1024 * 1024
    }
}
