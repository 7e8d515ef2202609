package com.bradania.common

import com.bradania.common.CrashScrubber.Environment
import com.bradania.common.sentry.SentryScrubber
import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.protocol.Device
import io.sentry.protocol.Mechanism
import io.sentry.protocol.Message
import io.sentry.protocol.Request
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryStackFrame
import io.sentry.protocol.SentryStackTrace
import io.sentry.protocol.User
import org.junit.Assert.*
import org.junit.Test

class ScrubberTest {
  @Test fun textAndFramePathsLoseKeysPathsUrlsAddressesAndTheUser() {
    val cases = listOf(
      "Authorization: Bearer abcdefgh12345678" to "Authorization: Bearer <key>",
      "api_key=\"abcd1234efgh\", X-Api-Key: ABCDEFGH12345 x" to "api_key=\"<key>\", X-Api-Key: <key> x",
      "sk-abcdefghijklmnop1234, AIzaSy0123456789abcdefghijklmnopqrstuv, AQ.abcdefghijklmnopqrstuvwx" to "<key>, <key>, <key>",
      "open /Users/x/My Paper.pdf, page 3" to "open <path>.pdf, page 3",
      "~/notes." to "<path>.",
      "C:\\Users\\Ann Lee\\thesis v2.docx failed" to "<path>.docx failed",
      "see file:///storage/emulated/0/a b.epub\nnext" to "see <path>.epub\nnext",
      "GET https://user:pw@api.example.com/v1/users?id=5#x done" to "GET https://api.example.com/<redacted> done",
      "mail ann.lee@uni.example.org, doi 10.1234/abc.def-5 here" to "mail <email>, doi <doi> here",
      "opened thesis_v2.docx and refs.bib" to "opened < file>.docx and < file>.bib",
    )
    for ((text, expected) in cases) assertEquals(text, expected, CrashScrubber.redactText(text))
    assertEquals("<user> and <user>, not annleex or xannlee",
      CrashScrubber.redactText("annlee and ANNLEE, not annleex or xannlee", Environment("annlee")))
    assertEquals("open \"<redacted>\" and “<redacted>” but \"a\" <email>",
      CrashScrubber.redactExceptionText("open \"My secret title\" and “another one” but \"a\" ann@x.example"))
    val uuid = "0123ABCD-0123-4567-89AB-0123456789AB"
    val frames = listOf(
      "/private/var/mobile/Containers/Data/Application/$uuid/Documents/x.swift" to "<container>/Documents/x.swift",
      "/Users/ann/Library/Group Containers/group.x/Data/db" to "<container>/db",
      "/home/ann/src/App.kt" to "~/src/App.kt", "C:\\Users\\ann\\AppData\\x.dll" to "C:\\Users\\<user>\\AppData\\x.dll",
    )
    for ((path, expected) in frames) assertEquals(path, expected, CrashScrubber.redactFramePath(path))
  }

  @Test fun sentryEventsLoseIdentityAndKeepOnlyRedactedText() {
    val event = SentryEvent().apply {
      user = User().apply { email = "ann@x.example" }
      serverName = "annlee-laptop"
      contexts.setDevice(Device().apply { name = "Ann's phone" })
      contexts.put("custom", mapOf("k" to "ann@x.example"))
      message = Message().apply { formatted = "mail ann@x.example"; message = "by annlee"; params = listOf("~/a.pdf") }
      exceptions = listOf(SentryException().apply {
        value = "cannot open \"Secret Title\""
        mechanism = Mechanism().apply { description = "\"quoted desc\""; data = mapOf("p" to "~/y.pdf") }
        stacktrace = SentryStackTrace(listOf(SentryStackFrame().apply { absPath = "/Users/annlee/src/A.kt" }))
      })
      setExtra("documentTitle", "My paper")
      setExtra("count", "~/x.pdf")
      setTag("t", "ann@x.example")
      request = Request().apply { url = "https://h.example/a?q=1"; queryString = "q=1"; cookies = "c=1"; data = "body" }
      breadcrumbs = listOf(
        Breadcrumb().apply {
          category = "http"; setData("url", "https://h.example/p?q"); setData("method", "GET")
          setData("authorization", "Bearer x"); setData("reason", "for ann@x.example")
        },
        Breadcrumb().apply { message = "ann@x.example"; setData("title", "Paper"); setData("k", "~/z.pdf") },
      )
    }
    SentryScrubber.scrub(event, Environment("annlee"))
    assertEquals(listOf(null, null, null), listOf(event.user, event.serverName, event.contexts.device!!.name))
    assertEquals(mapOf("k" to "<email>"), event.contexts["custom"])
    assertEquals(listOf("mail <email>", "by <user>", listOf("<path>.pdf")), event.message!!.let { listOf(it.formatted, it.message, it.params) })
    val ex = event.exceptions!!.single()
    assertEquals(listOf("cannot open \"<redacted>\"", "\"<redacted>\"", mapOf("p" to "<path>.pdf"), "~/src/A.kt"),
      listOf(ex.value, ex.mechanism!!.description, ex.mechanism!!.data, ex.stacktrace!!.frames!!.single().absPath))
    assertEquals(mapOf("count" to "<path>.pdf"), event.extras)
    assertEquals("<email>", event.getTag("t"))
    val r = event.request!!
    assertEquals(listOf("https://h.example", null, null, null), listOf(r.url, r.queryString, r.cookies, r.data))
    val (http, ui) = event.breadcrumbs!!
    assertEquals(mapOf("url" to "https://h.example", "method" to "GET", "reason" to "for <email>"), http.data)
    assertEquals("<email>" to mapOf("k" to "<path>.pdf"), ui.message to ui.data)
  }

  @Suppress("DEPRECATION")
  @Test fun configureSendsNoPiiAndDropsWhatCannotBeScrubbed() {
    val options = SentryOptions()
    SentryScrubber.configure(options, "https://k@o1.ingest.example.io/1", "app@1.0+1", "debug", false)
    assertEquals(false to 0.0, options.isSendDefaultPii to options.tracesSampleRate)
    val sent = options.beforeSend!!.execute(SentryEvent().apply { serverName = "box"; message = Message().apply { formatted = "a@b.example" } }, Hint())!!
    assertEquals(null to "<email>", sent.serverName to sent.message!!.formatted)
    assertNull(options.beforeSend!!.execute(SentryEvent().apply { exceptions = listOf<SentryException?>(null) }, Hint()))
    assertEquals("<path>.pdf", options.beforeBreadcrumb!!.execute(Breadcrumb().apply { message = "~/a.pdf" }, Hint())!!.message)
  }
}
