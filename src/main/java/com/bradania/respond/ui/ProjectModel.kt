package com.bradania.respond.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.respond.core.Project
import com.bradania.respond.core.RespondView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProjectModel(private val app: RespondModel, project: Project) {
    var project by mutableStateOf(project)
        private set
    var view by mutableStateOf<RespondView?>(null)
        private set
    var justSplit by mutableStateOf<String?>(null)
    var documentMessage by mutableStateOf<String?>(null)
        private set

    /** Edits from different coroutines run one at a time, so none is lost on a stale copy. */
    private val editing = Mutex()

    init {
        // Launched, so view stays null until the first build finishes.
        refresh()
    }

    private val core get() = app.core
    private val telemetry get() = app.telemetry

    /** Rebuilds the view from the current points and comments. */
    fun refresh(): Job = app.scope.launch {
        editing.withLock {
            view = core.view(project.points, project.comments)
        }
    }

    private fun save(
        redraw: Boolean = true,
        after: () -> Unit = {},
        change: suspend (Project) -> Project?,
    ): Job = app.scope.launch {
        editing.withLock {
            // A null from change stores nothing, skips the redraw and never runs after, so no
            // telemetry is sent for an edit that did not happen.
            val changed = change(project) ?: return@withLock
            project = app.library.update(changed)
            // Note edits skip this, so the view and progress stay as they were until the next
            // redraw.
            if (redraw) {
                view = core.view(project.points, project.comments)
                app.refreshProgress(project)
            }
            after()
        }
    }

    fun paste(letter: String): Job = app.scope.launch {
        editing.withLock {
            // A null result leaves the project, view and justSplit untouched.
            val result = core.paste(project.points, letter) ?: return@withLock
            // Read before the view is replaced below, so it is true when no letter was shown
            // before this paste.
            val opening = view?.letter == null
            project = app.library.update(project.copy(points = result.file))
            view = core.view(project.points, project.comments)
            app.refreshProgress(project)
            telemetry.letterSplit(opening, result.reviewers, result.points)
            justSplit = result.summary
        }
    }

    fun setStatus(id: String, status: String): Job =
        save(after = { telemetry.statusChanged(false, status) }) { file ->
            file.copy(points = core.setStatus(file.points, id, status))
        }

    fun setNote(id: String, note: String): Job =
        save(redraw = false) { file -> file.copy(points = core.setNote(file.points, id, note)) }

    fun merge(id: String) {
        // Cleared at once, before the launched save runs, so the split summary goes away even if
        // the save is still waiting for the lock.
        justSplit = null
        save(after = { telemetry.pointsEdited(true) }) { file ->
            file.copy(points = core.merge(file.points, id))
        }
    }

    fun split(id: String) {
        justSplit = null
        // When core.split returns null, nothing is saved and pointsEdited is not reported.
        save(after = { telemetry.pointsEdited(false) }) { file ->
            file.copy(points = core.split(file.points, id) ?: return@save null)
        }
    }

    /** Strips every letter from the points. */
    fun clearLetters() {
        justSplit = null
        save { file -> file.copy(points = core.clearLetters(file.points)) }
    }

    /**
     * An unknown id, or a project with no comments, stores nothing.
     */
    fun setCommentStatus(id: String, status: String): Job =
        save(after = { telemetry.statusChanged(true, status) }) { file ->
            val comment = file.comments?.firstOrNull { it.id == id } ?: return@save null
            file.copy(points = core.setCommentStatus(file.points, comment, status))
        }

    fun setCommentNote(id: String, note: String): Job =
        save(redraw = false) { file ->
            val comment = file.comments?.firstOrNull { it.id == id } ?: return@save null
            file.copy(points = core.setCommentNote(file.points, comment, note))
        }

    /** Lets the user pick a review document and reads its comments into the project. */
    fun openDocument(): Job = app.scope.launch {
        val picked = app.platform.pickDocument() ?: return@launch
        read(picked, again = false)
    }

    /** Reads the document again from the location it was opened from; reports it missing
     *  if it can no longer be read there. */
    fun reread(): Job = app.scope.launch {
        val location = project.documentLocation
        val bytes = location?.let { app.platform.readDocument(it) }
        // A project never linked to a document and a location that no longer reads both end in the
        // same message.
        if (location == null || bytes == null) {
            documentMessage = core.t("documentMissing")
            return@launch
        }
        // A missing stored name becomes blank, which read treats as keeping the stored name.
        read(PickedDocument(project.documentName ?: "", bytes, location), again = true)
    }

    internal suspend fun read(picked: PickedDocument, again: Boolean) {
        val bytes = picked.bytes
        // The document is read before the edit lock is taken, since reading may be slow.
        val imported = bytes?.let { runCatching { app.readComments(it) }.getOrNull() }
        // Null covers both missing bytes and any exception thrown while reading the comments.
        if (imported == null) {
            documentMessage = core.t("documentUnreadable")
            telemetry.documentFailed(again)
            return
        }
        // Waits for the save so the message follows the stored result.
        save { file ->
            file.copy(
                comments = imported,
                documentName = picked.name.ifBlank { file.documentName },
                documentLocation = picked.location,
            )
        }.join()
        documentMessage = core.t("documentRead")
        telemetry.documentOpened(imported.size, again)
    }

    fun rename(title: String) {
        val name = title.trim()
        // Blank titles are ignored, and the stored title is the trimmed one.
        if (name.isEmpty()) return
        save(redraw = false) { file -> file.copy(title = name) }
    }

    /** Copies the response table to the clipboard as plain text and HTML. */
    fun copyTable(): Job = app.scope.launch {
        // Built under the edit lock so it reflects finished edits.
        val table = editing.withLock { core.table(project.points, project.comments) }
        // The clipboard write runs after the lock is released, so it does not hold up edits.
        app.platform.copyTable(table.text, table.html)
        telemetry.tableCopied()
    }
}
