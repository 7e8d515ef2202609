package com.bradania.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class JsCoreTest {
  private val script = """
    globalThis.Echo = {
     kind: "echo",
     echo: function (v) { return v; },
     count: function () { return arguments.length; },
     boom: function () { throw new Error("boom inside"); },
    };
  """.trimIndent()

  private suspend fun <T> withCore(block: suspend (JsCore) -> T): T {
    val core = JsCore.load(script, "Echo", "echo.js")
    try { return block(core) } finally { core.close() }
  }

  private suspend fun expectFailure(what: String, block: suspend () -> Unit): Throwable {
    try { block() } catch (e: Throwable) { return e }
    fail("$what did not fail")
    throw AssertionError()
  }

  @Test fun argumentsReachTheScriptAsValuesNotSource() = runBlocking {
    withCore { core ->
      for (text in listOf("\"); throw new Error(\"x\"); (\"", "a'b\\c\n\u2028é", "", "Echo.boom()", "x👍𝛼y", "\\ud83d")) {
        assertEquals(text, core.string("echo", text))
      }
      assertEquals(4, (core.call("count", "1", 1, true, null) as Number).toInt())
      assertEquals("echo", core.property("kind"))
      // Concurrent calls never see each other's arguments.
      val results = (1..40).map { n -> async(Dispatchers.Default) { core.string("echo", "call $n") } }.awaitAll()
      assertEquals((1..40).map { "call $it" }, results)
      expectFailure("a failing call") { core.call("boom", 1, 2, 3) }
      assertEquals(0, (core.call("count") as Number).toInt())
      // Names are never source either.
      for (name in listOf("echo(1);boom", "a.b", "x\"]")) {
        assertTrue(expectFailure(name) { core.call(name) } is IllegalArgumentException)
      }
    }
  }

  @Test fun scriptErrorsBecomeJsCoreExceptions() = runBlocking {
    withCore { core ->
      val error = expectFailure("boom") { core.call("boom") }
      assertTrue(error is JsCoreException && "Echo.boom" in error.message!! && "boom inside" in error.message!!)
      assertTrue(expectFailure("missing") { core.call("missing") } is JsCoreException)
      // The core still answers after a failure.
      assertEquals("ok", core.string("echo", "ok"))
    }
    val broken = expectFailure("a syntax error") { JsCore.load("globalThis.Echo = {", "Echo", "bad.js").close() }
    assertTrue(broken is JsCoreException && "bad.js" in broken.message!!)
    val thrown = expectFailure("a throwing script") { JsCore.load("throw new Error('no')", "Echo", "t.js").close() }
    assertTrue(thrown is JsCoreException)
  }

  @Test fun aScriptThatSetsNoGlobalObjectFailsToLoad() = runBlocking {
    for (body in listOf("var Echo = 1;", "globalThis.Other = {};", "globalThis.Echo = 'text';")) {
      val error = expectFailure(body) { JsCore.load(body, "Echo", "none.js").close() }
      assertTrue(body, error is JsCoreException && "globalThis.Echo" in error.message!!)
    }
  }
}
