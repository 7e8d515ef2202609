/*
 * Holds the app-wide Compose state: settings, the project library, telemetry and update checks
 * built from the platform, plus which project is selected and open. Callers run start() once after
 * construction; it loads progress for every project, evaluates the current update decision, starts
 * a stale check and applies any launch scene. The project-creation actions launch on scope, add a
 * project to the library and select it, so open becomes a ProjectModel for it. The progress map is
 * keyed by project id and is filled asynchronously by refreshProgress.
 */
package com.bradania.respond.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.common.AppUpdateNames
import com.bradania.common.AppUpdatePolicy
import com.bradania.common.ui.AppUpdateModel
import com.bradania.common.ui.UpdateTexts
import com.bradania.respond.core.DocComment
import com.bradania.respond.core.DocxComments
import com.bradania.respond.core.Library
import com.bradania.respond.core.Project
import com.bradania.respond.core.RespondCore
import com.bradania.respond.core.RespondIds
import com.bradania.respond.core.RespondSettings
import com.bradania.respond.core.RespondTelemetry
import com.bradania.respond.core.Sample
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.util.Locale

class RespondModel(
    val platform: RespondPlatform,
    val core: RespondCore,
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    val settings = RespondSettings(platform.prefs)
    val library = Library(platform.appFolder.resolve("Projects"))
    val telemetry = RespondTelemetry(
        settings,
        platform.telemetrySink,
        platform.telemetryDeckAppId,
        platform.isRelease,
        platform.isRelease || platform.observabilityDebug,
        platform.crashReporting,
    )
    /**
     * Update checks are off whenever a launch scene is set, which is the only case in which
     * applyScene does anything.
     */
    val updates = AppUpdateModel.of(
        client = platform.client,
        names = AppUpdateNames(RespondIds.PRODUCT, RespondIds.PACKAGE),
        prefs = platform.prefs,
        keyPrefix = "respond",
        apiBase = platform.apiBase,
        sideload = platform.sideload,
        openUrl = platform::openUrl,
        enabled = platform.launch.scene == null,
    )
    val updateTexts = UpdateTexts(
        requiredTitle = core.t("updateRequiredTitle"),
        requiredBody = core.t("updateRequiredBody"),
        availableTitle = core.t("updateAvailableTitle"),
        availableBody = { v -> core.t("updateAvailableBody").replace("%@", v) },
        action = core.t("updateAction"),
        later = core.t("updateLater"),
        languageTag = core.language,
    )

    var selection by mutableStateOf<String?>(null)
        private set
    var open by mutableStateOf<ProjectModel?>(null)
        private set
    var showsSettings by mutableStateOf(false)
    var pastingNew by mutableStateOf(false)
    var pasteDraft by mutableStateOf("")
    var shareUsage by mutableStateOf(settings.shareUsage)
        private set
    /**
     * A missing key means the core view reported no progress for that project.
     */
    val progress = mutableStateMapOf<String, String>()

    fun start() {
        telemetry.start()
        for (p in library.projects.value) refreshProgress(p)
        updateDecided()
        checkUpdates()
        applyScene()
    }

    /**
     * The shutdown runs in a fresh Default scope because scope has just been cancelled and could
     * no longer launch anything.
     */
    fun close() {
        scope.cancel()
        // Let the core shut down once it has no work left.
        CoroutineScope(Dispatchers.Default).launch { core.closeWhenIdle() }
    }

    /**
     * The callback goes back through scope, on the Main dispatcher, because updateDecided changes
     * Compose state.
     */
    fun checkUpdates() { updates.checkIfStale { scope.launch { updateDecided() } } }

    // Last seen update decision, so a newly required update resets the UI only once.
    private var lastDecision = AppUpdatePolicy.Kind.NONE

    /**
     * Reacts only to changes. NONE to REQUIRED records telemetry, closes settings and paste, and
     * deselects; a second REQUIRED call does nothing. Notice telemetry fires only when a notice
     * appears after a call that had none.
     */
    fun updateDecided() {
        val kind = updates.decision.kind
        val required = kind == AppUpdatePolicy.Kind.REQUIRED
        if (required && lastDecision != AppUpdatePolicy.Kind.REQUIRED) {
            telemetry.updateShown(required = true)
            showsSettings = false
            pastingNew = false
            select(null)
        }
        lastDecision = kind
        val hasNotice = updates.notice != null
        if (hasNotice && !noticeShown) telemetry.updateShown(required = false)
        noticeShown = hasNotice
    }

    /**
     * Whether the previous updateDecided call saw a notice.
     */
    private var noticeShown = false

    /**
     * Saves the setting, mirrors it into observable state, and then lets telemetry reapply sharing
     * from the saved value.
     */
    fun changeShareUsage(on: Boolean) {
        settings.shareUsage = on
        shareUsage = on
        telemetry.applySharing()
    }

    fun select(id: String?) {
        // Returns early only if the id is unchanged and it is either null or already open. A
        // selected id whose project was not found is looked up again.
        if (id == selection && (id == null || open != null)) return
        selection = id
        open = library.project(id)?.let { ProjectModel(this, it) }
    }

    /**
     * If paste returns null, the job ends before any telemetry or project is created. justSplit is
     * set after select, so it lands on the new ProjectModel.
     */
    fun newFromLetter(letter: String) = scope.launch {
        val f = core.emptyFile()
        val pasted = core.paste(f, letter) ?: return@launch
        telemetry.passStart()
        telemetry.letterSplit(first = true, pasted.reviewers, pasted.points)
        val name = core.t("letterTitle") + " · " +
            platform.formatDate(LocalDate.now(), Locale.forLanguageTag(core.language))
        val project = library.add(Project(title = name, points = pasted.file))
        refreshProgress(project)
        select(project.id)
        open?.justSplit = pasted.summary
    }

    fun newFromDocument() = scope.launch {
        val doc = platform.pickDocument() ?: return@launch
        telemetry.passStart()
        // A blank document name falls back to the translated untitled text.
        val name = doc.name.ifBlank { core.t("untitled") }
        val project = library.add(Project(title = name, points = core.emptyFile()))
        select(project.id)
        open?.read(doc, again = false)
    }

    fun openSample() = scope.launch {
        telemetry.passStart()
        telemetry.sampleOpened()
        // An existing sample is reselected instead of adding a duplicate; the telemetry above is
        // still recorded.
        library.projects.value.firstOrNull { it.sample }
            ?.let { select(it.id); return@launch }
        val project = Sample.make(core) ?: return@launch
        library.add(project)
        refreshProgress(project)
        select(project.id)
    }

    fun delete(id: String) {
        // Deselecting first keeps open from holding a project that is about to be removed.
        if (selection == id) select(null)
        library.delete(id)
        progress.remove(id)
    }

    fun refreshProgress(project: Project) {
        scope.launch {
            val v = core.view(project.points, project.comments)
            // Letter progress takes precedence over comments progress; if both are null, the key
            // is removed.
            val value = v.letter?.progress ?: v.comments?.progress
            if (value == null) progress.remove(project.id) else progress[project.id] = value
        }
    }

    /** Applies the launch scene: opens the sample, then shows the requested screen. */
    private fun applyScene() {
        val scene = platform.launch.scene ?: return
        // These two scenes show the normal start screen without opening the sample.
        if (scene == "empty" || scene == "start") return
        scope.launch {
            // join makes sure the sample is selected before the settings or paste screen is shown;
            // any other scene only opens the sample.
            openSample().join()
            when (scene) {
                "settings" -> showsSettings = true
                "paste" -> {
                    // If there is no sample letter, the draft is empty.
                    pasteDraft = Sample.letter().orEmpty()
                    pastingNew = true
                }
            }
        }
    }

    /**
     * Reads a document's comments on the IO dispatcher.
     */
    internal suspend fun readComments(bytes: ByteArray): List<DocComment> =
        withContext(Dispatchers.IO) { DocxComments.read(bytes) }
}
