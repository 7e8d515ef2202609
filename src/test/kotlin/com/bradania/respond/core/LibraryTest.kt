/*
 * Exercises Library against a temporary folder that is deleted after each test. It writes projects
 * through one Library and reads them back through a fresh Library on the same folder. This shows
 * that ordering, replacement, update stamping and deletion all come from the files themselves, not
 * from memory.
 */
package com.bradania.respond.core

import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class LibraryTest {
  private val dir: File = Files.createTempDirectory("library").toFile()

  @After fun clean() { dir.deleteRecursively() }

  /**
   * Uses the same value for created and updated, and a points text that names the id so a reload
   * can be told apart.
   */
  private fun project(id: String, updated: String) =
    Project(id = id, title = "T$id", created = updated, updated = updated, points = "file $id")

  @Test fun aRestartListsProjectsNewestFirstAndDropsOnlyUnreadableFiles() {
    val library = Library(dir)
    library.add(project("A", "2024-01-01T00:00:00Z"))
    library.add(project("C", "2024-03-01T00:00:00Z"))
    library.add(project("B", "2024-02-01T00:00:00Z"))
    // An unparseable time must not drop the project; it is listed after every dated one.
    library.add(project("D", "not a time"))
    File(dir, "broken.json").writeText("{ not json")
    File(dir, "E.json").writeText("""{"id":"E","title":"no points"}""")
    // A valid and newer project under a hidden .tmp name must not be listed, so files are picked
    // by name as well as by content.
    File(dir, ".F.json.tmp").writeText(kotlinx.serialization.json.Json.encodeToString(
      Project.serializer(), project("F", "2025-01-01T00:00:00Z")))
    val again = Library(dir)
    // C, B and A follow their updated times, D comes last, and the broken and incomplete files are
    // left out.
    assertEquals(listOf("C", "B", "A", "D"), again.projects.value.map { it.id })
    assertEquals("file C", again.project("C")!!.points)
  }

  @Test fun addReplacesUpdateStampsAndDeleteRemovesTheFile() {
    val library = Library(dir)
    library.add(project("A", "2020-01-01T00:00:00Z"))
    library.add(project("B", "2020-01-02T00:00:00Z"))
    // Adding the same id again replaces the entry in place rather than adding a second one. A
    // keeps its place before B in memory, even though B's stamp is later.
    library.add(project("A", "2020-01-01T00:00:00Z").copy(title = "Renamed"))
    assertEquals(listOf("A" to "Renamed", "B" to "TB"), library.projects.value.map { it.id to it.title })
    // update sets a new updated time, so after a reload B, now the newest, is listed before A.
    val updated = library.update(library.project("B")!!.copy(points = "edited"))
    assertNotEquals("2020-01-02T00:00:00Z", updated.updated)
    assertEquals(listOf("B", "A"), Library(dir).projects.value.map { it.id })
    assertEquals("edited", Library(dir).project("B")!!.points)
    library.delete("A")
    assertFalse(File(dir, "A.json").exists())
    assertEquals(listOf("B"), library.projects.value.map { it.id })
    assertEquals(listOf("B"), Library(dir).projects.value.map { it.id })
  }
}
