package com.bradania.respond.core

import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The Library as plain JSON files — one per project.
 */
class Library(private val directory: File) {

    private val state = MutableStateFlow<List<Project>>(emptyList())

    val projects: StateFlow<List<Project>> = state.asStateFlow()

    init {
        directory.mkdirs()
        state.value = load()
    }

    fun project(id: String?): Project? = state.value.firstOrNull { it.id == id }

    @Synchronized
    fun add(project: Project): Project {
        // The project goes first, replacing any with the same id, to match load's newest-first
        // order.
        state.value = listOf(project) + state.value.filterNot { it.id == project.id }
        write(project)
        return project
    }

    /** Applies an edit, stamping the project as just-updated. */
    @Synchronized
    fun update(project: Project): Project {
        val updated = project.copy(updated = Project.now())
        // An id not in the list leaves state unchanged, yet its file is still written.
        state.value = state.value.map { if (it.id == updated.id) updated else it }
        write(updated)
        return updated
    }

    @Synchronized
    fun delete(id: String) {
        state.value = state.value.filterNot { it.id == id }
        file(id).delete()
    }

    private fun file(projectId: String) = directory.resolve("$projectId.json")

    /** A file that cannot be read or parsed drops that one project; it never takes the library down. */
    private fun load(): List<Project> =
        (directory.listFiles { file -> file.isFile && file.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { JSON.decodeFromString<Project>(it.readText()) }.getOrNull() }
            .sortedByDescending { runCatching { Instant.parse(it.updated) }.getOrDefault(Instant.EPOCH) }

    /** Writes through a temporary file and renames it into place; failures are ignored. */
    private fun write(project: Project) {
        // Errors are swallowed, so memory can hold a project that never reached disk.
        runCatching {
            directory.mkdirs()
            val target = file(project.id)
            // The name ends in ".tmp", so load's ".json" filter never reads a half-written file.
            val partial = directory.resolve(".${project.id}.json.tmp")
            partial.writeText(JSON.encodeToString(project))
            // renameTo can fail when the target already exists on some platforms, so the old file
            // is deleted and the rename retried, leaving a brief moment with no file.
            if (!partial.renameTo(target)) {
                target.delete()
                check(partial.renameTo(target)) { "could not keep ${target.name}" }
            }
        }
    }

    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
