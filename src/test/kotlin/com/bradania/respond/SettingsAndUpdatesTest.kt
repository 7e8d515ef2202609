/*
 * Covers the settings links, the point at which usage sharing starts, app update notices and
 * blocks, and right-to-left languages. Most tests launch MainActivity with reset and a scene, wait
 * for the settings button, and check the intents the app starts, as recorded by Robolectric's
 * shadow application. One test builds its own RespondModel over a delegating wrapper of
 * AndroidPlatform to change debug and telemetry values, and runs the model's jobs by hand.
 * TelemetryDeck is stopped and its signals cleared around each test, together with the models,
 * because both are process-wide.
 */
package com.bradania.respond

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.bradania.common.CrashReporting
import com.bradania.respond.android.AndroidPlatform
import com.bradania.respond.android.Models
import com.bradania.respond.core.RespondCore
import com.bradania.respond.ui.LaunchOptions
import com.bradania.respond.ui.RespondModel
import com.bradania.respond.ui.RespondPlatform
import com.bradania.stubs.AppUpdateServer
import com.telemetrydeck.sdk.TelemetryDeck
import io.sentry.Sentry
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 11–14: settings, usage sharing, app updates and the UI language. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndUpdatesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Fetched on each use so it sees what the app has committed; the name must match the app's
     * preferences file.
     */
    private val prefs get() = app.getSharedPreferences("bradania-respond", Context.MODE_PRIVATE)

    @Before @After
    fun fresh() {
        forgetModels()
        TelemetryDeck.stop()
        TelemetryDeck.signals.clear()
    }

    /**
     * Reset comes first and any scene or language extras follow. The wait is for the settings
     * button, which the screens used here show.
     */
    private fun start(vararg extras: Pair<String, Any?>) = launch("reset" to true, *extras).also {
        compose.waitUntil(60_000) { compose.onAllNodesWithTag("ui.settings").fetchSemanticsNodes().isNotEmpty() }
        compose.settle()
    }

    /**
     * Passes once the text appears among the texts of any window, within 20 s.
     */
    private fun seen(text: String) = compose.waitUntil(20_000) { text in compose.texts() }

    /** Taps the first button [text] of the open dialog. */
    private fun tap(text: String) {
        // Taps the first match inside a dialog. Scrolling is attempted, and runCatching ignores
        // the failure when the node cannot be scrolled to.
        compose.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))[0]
            .apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Taps [text] in the open dialog; the activity that started. */
    private fun opened(text: String): Intent = tap(text).let { shadowOf(app).nextStartedActivity }

    @Test
    fun settingsOpenTheInstalledFamilyAppTheOthersPagesAndTheSite() {
        // Registers an installed package with a launcher activity, so the settings' Open button
        // has something to launch.
        val reader = "com.bradania.read"
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = reader; applicationInfo = ApplicationInfo().apply { packageName = reader } })
            addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(reader),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = reader; name = "$reader.Main" } },
            )
        }
        start("scene" to "start").use {
            compose.onNodeWithTag("ui.settings").performClick()
            seen("More apps for research")
            // Drops activities started during launch, so each opened() reads the one its own tap
            // started.
            shadowOf(app).clearNextStartedActivities()
            assertEquals(reader, opened("Open").component?.packageName)
            val page = opened("Download")
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertEquals("https://apps.example/download/android/zotero", page.dataString)
            for ((button, url) in listOf(
                "Privacy policy" to "https://app-maker.example/legal/privacy-en.html",
                "Terms of use" to "https://app-maker.example/legal/terms-en.html",
            )) opened(button).let { assertEquals(Intent.ACTION_VIEW to url, it.action to it.dataString) }
            val contact = opened("Contact")
            assertEquals(Intent.ACTION_SENDTO to "mailto:support@app-maker.example", contact.action to contact.dataString)
            // The mail intent must carry FLAG_ACTIVITY_NEW_TASK.
            assertTrue(contact.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun usageSharingWaitsForGettingStartedAndConsentAndTheGuardsRefuseThePlaceholders() {
        start("scene" to "start").use {
            // Reads the private model field by reflection, as forgetModels does, so the telemetry
            // can be asked directly.
            val model = Models::class.java.getDeclaredField("model").apply { isAccessible = true }.get(Models) as RespondModel
            assertFalse("nothing before Getting Started", model.telemetry.isSharingAllowed())
            compose.onNodeWithTag("ui.start.sample").performClick()
            compose.settle()
            // Opening the sample counts as passing Getting Started, which is stored as the string
            // true.
            assertEquals("true", prefs.getString("respond.startPassed", null))
            assertTrue("consent and Getting Started allow sharing", model.telemetry.isSharingAllowed())
            // The placeholder identifiers are expected to be refused, so neither TelemetryDeck nor
            // crash reporting runs even though sharing is allowed.
            assertNull("the app id guard refuses the placeholder", TelemetryDeck.running)
            assertTrue(TelemetryDeck.signals.isEmpty())
            assertFalse("the DSN guard refuses the placeholder", Sentry.isEnabled() || Models.platform!!.crashReporting.isReady)

            compose.onNodeWithContentDescription("Manuscripts").performClick()
            compose.onNodeWithTag("ui.settings").performClick()
            // The toggle inside the share row; switching it off must store false and withdraw the
            // permission at once.
            compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("ui.settings.share"))).performClick().assertIsOff()
            assertEquals("false", prefs.getString("respond.shareUsage", null))
            assertFalse(model.telemetry.isSharingAllowed())
        }
    }

    @Test
    fun aDebugBuildWithAnUnknownIdStartsTheStandInOnlyWhileSharingIsAllowed() {
        // Builds the model by hand: AndroidPlatform with the empty scene, reset to clear storage,
        // then an object that delegates to it and overrides only what this test varies.
        val android = AndroidPlatform(app, LaunchOptions(scene = "empty")).apply { reset() }
        val crashes = mutableListOf<Boolean>()
        val platform = object : RespondPlatform by android {
            override val isRelease = false
            override val observabilityDebug = true
            override val telemetryDeckAppId = "0f0e0d0c-0b0a-4909-8807-060504030201"
            // Records each value passed to apply, so the order of crash-reporting switches can be
            // checked.
            override val crashReporting = object : CrashReporting {
                override fun apply(allowed: Boolean) { crashes += allowed }
            }
        }
        val model = RespondModel(platform, runBlocking { RespondCore.load(listOf("en")) })
        // Waits for a job by polling and idling the main looper in between, since its work may be
        // posted there.
        fun Job.done() { while (!isCompleted) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        try {
            model.start()
            // start alone does not run TelemetryDeck, because Getting Started has not been passed
            // yet.
            assertNull(TelemetryDeck.running)
            model.openSample().done()
            assertEquals(platform.telemetryDeckAppId, TelemetryDeck.running?.appID)
            assertTrue(TelemetryDeck.running!!.testMode)
            assertTrue(TelemetryDeck.signals.map { it.type }.contains("Respond.sample.opened"))
            // Turning sharing off stops TelemetryDeck, so the second opening sends no signal and
            // the count stays at one.
            model.changeShareUsage(false)
            assertNull(TelemetryDeck.running)
            model.openSample().done()
            assertEquals(1, TelemetryDeck.signals.count { it.type == "Respond.sample.opened" })
            // The recorded switches are expected as off, on, off: at start, after the first
            // opening and when sharing is turned off.
            assertEquals(listOf(false, true, false), crashes)
        } finally {
            model.close()
        }
    }

    @Test
    fun updatesAreAskedOnStartAndResumeNoticeThenBlock() {
        // A temporary JSON file that the stub server answers with; serve rewrites it so later
        // checks see new versions.
        val answer = File.createTempFile("app-update", ".json")
        fun serve(minimum: String, latest: String, url: String) = answer.writeText(
            """{"platforms":{"respond-android":{"minimumVersion":"$minimum","minimumBuild":1,"latestVersion":"$latest",""" +
                """"latestBuild":5,"url":"$url","message":{"en":"Please update to keep your work safe."}}}}""",
        )
        // Minimum 1.0.0 with latest 1.1.0 is expected to give a notice, not a block.
        serve("1.0.0", "1.1.0", "https://play.google.com/store/apps/details?id=com.bradania.respond")
        val server = AppUpdateServer.start(answer)
        try {
            start("apiBase" to AppUpdateServer.base(server)).use { scenario ->
                seen("Version 1.1.0 is available.")
                shadowOf(app).clearNextStartedActivities()
                val page = opened("Update")
                // Here Update opens a fixed download page rather than the url in the answer.
                assertEquals(Intent.ACTION_VIEW to "https://vendor.example/download/android/respond", page.action to page.dataString)
                tap("Later")
                compose.waitForIdle()
                assertFalse("Update available" in compose.texts())
                // Later stores the dismissed latest as version+build, 1.1.0+5.
                assertEquals("1.1.0+5", prefs.getString("respond.appUpdate.dismissedLatest", null))

                // Raising the minimum to 2.0.0 makes the installed version too old; clearing
                // checkedAt lets the next check ask again straight away.
                serve("2.0.0", "2.0.0", "https://vendor.example/download/android/respond?v=2.0.0")
                prefs.edit().remove("respond.appUpdate.checkedAt").commit()
                // Moving to STARTED and then RESUMED plays a return to the foreground, which is
                // expected to trigger the check.
                scenario.moveToState(Lifecycle.State.STARTED)
                scenario.moveToState(Lifecycle.State.RESUMED)
                seen("Update required")
                compose.settle()
                assertTrue("Please update to keep your work safe." in compose.texts())
                // A required update is expected to cover the app, so the manuscripts list is no
                // longer shown.
                assertFalse("Manuscripts" in compose.texts())
                compose.onNode(hasText("Update") and hasClickAction()).performClick()
                // The required update opens the url from the answer itself.
                assertEquals("https://vendor.example/download/android/respond?v=2.0.0", shadowOf(app).nextStartedActivity.dataString)
            }
        } finally {
            // Stops the server and deletes the file even when an assertion has failed.
            server.stop(0)
            answer.delete()
        }
    }

    @Test
    fun rightToLeftLanguagesMirrorTheLayoutWithTheirStringsOverEnglish() {
        for ((language, title) in listOf("ar" to "المخطوطات", "he" to "כתבי יד", "ur" to "مسودات")) {
            // Each language gets a new launch with the models forgotten, which also clears the
            // debug language left by the previous round.
            forgetModels()
            start("scene" to "start", "language" to language).use {
                // Strings the language lacks are expected to fall back to English: the start
                // prompt is checked in English next to the translated title.
                assertTrue(language, title in compose.texts() && compose.texts().any { it.startsWith("Paste the reviewers' letter") })
                val settings = compose.onNodeWithTag("ui.settings").getUnclippedBoundsInRoot()
                val add = compose.onNodeWithTag("ui.add").getUnclippedBoundsInRoot()
                // In the mirrored layout the settings button sits to the right of the add button.
                assertTrue("$language: the leading settings button is on the right", settings.left > add.left)
            }
        }
    }
}
