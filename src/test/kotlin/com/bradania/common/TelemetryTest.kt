package com.bradania.common

import com.bradania.common.TelemetryDeckAppIdGuard.Verdict
import com.bradania.respond.core.RespondSettings
import com.bradania.respond.core.RespondTelemetry
import java.io.IOException
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test

class TelemetryTest {
  // Made-up ids; these guards use their digests, never the product's.
  private val ours = "0f0e0d0c-0b0a-4999-8888-777766665555"
  private val theirs = "12345678-aaaa-4bbb-8ccc-0123456789ab"
  private val unknown = "99999999-9999-4999-8999-999999999999"
  private val guard = TelemetryDeckAppIdGuard(TelemetryDeckAppIdGuard.digest(ours), listOf(TelemetryDeckAppIdGuard.digest(theirs)))

  private class Sink(var failStarts: Int = 0) : TelemetrySink {
    val sent = mutableListOf<String>()
    val signals = mutableListOf<Pair<String, Map<String, String>>>()
    override fun start(appId: String, testMode: Boolean, user: String) {
      if (failStarts-- > 0) throw IOException("no network")
      sent += "start $appId test=$testMode user=$user"
    }
    override fun signal(name: String, parameters: Map<String, String>) { signals += name to parameters; sent += name }
    override fun stop() { sent += "stop" }
  }

  private fun telemetry(sink: TelemetrySink?, id: String?, release: Boolean = true, enabled: Boolean = true) =
    Telemetry("App.", sink, id, guard, release, enabled, { "2024-05-01" }, { "u1" })

  @Test fun telemetrySendsOnlyBetweenAnAllowedStartAndItsStop() {
    val sink = Sink(failStarts = 1)
    val t = telemetry(sink, "  $ours\n")
    t.signal("early"); t.apply(false); t.apply(true)
    assertFalse(t.running)
    t.apply(true); t.apply(true)
    t.signal("x", mapOf("k" to "v", Telemetry.FIRST_SESSION_DATE to "forged"))
    t.newInstall(); t.apply(false); t.signal("late"); t.apply(false); t.apply(true)
    val start = "start $ours test=false user=u1"
    assertEquals(listOf(start, "App.x", Telemetry.NEW_INSTALL, "stop", start), sink.sent)
    val date = Telemetry.FIRST_SESSION_DATE to "2024-05-01"
    assertEquals(listOf(mapOf("k" to "v", date), mapOf(date)), sink.signals.map { it.second })
    val off = Sink()
    telemetry(off, ours, enabled = false).run { apply(true); signal("x") }
    assertEquals(emptyList<String>(), off.sent)
    assertFalse(telemetry(null, ours).run { apply(true); running })
  }

  @Test fun theAppIdGuardDecidesWhoMayStart() {
    val cases = listOf(ours to true to true, ours to false to true, unknown to true to false, unknown to false to true,
      theirs to true to false, theirs to false to false, "not-a-uuid" to false to false, "1-1-1-1-1" to false to false)
    for ((input, starts) in cases) {
      val (id, release) = input
      val sink = Sink()
      telemetry(sink, id, release).apply(true)
      assertEquals("$input", if (starts) listOf("start $id test=${!release} user=u1") else emptyList(), sink.sent)
    }
    assertEquals(Verdict.EXPECTED, guard.verdict(" ${ours.uppercase()} \n"))
    for (missing in listOf(null, "1-1-1-1-1", "$ours-0")) assertEquals(Verdict.MISSING, guard.verdict(missing))
    assertEquals(Verdict.EXPECTED, TelemetryDeckAppIdGuard(guard.expectedDigest, listOf(guard.expectedDigest)).verdict(ours))
  }

  @Test fun theDsnGuardLetsAReleaseStartOnlyOnItsProject() {
    val digest = MessageDigest.getInstance("SHA-256").digest("o11.ingest.example.io/42".toByteArray())
    val guard = SentryDsnGuard(digest.joinToString("") { "%02x".format(it) })
    for (dsn in listOf("https://key1@o11.ingest.example.io/42", "http://K2@O11.Ingest.Example.IO/42//")) {
      assertTrue(dsn, guard.mayStart(dsn, isRelease = true))
    }
    for (dsn in listOf("https://k@o11.ingest.example.io/43", "https://k@o11.ingest.example.io.evil/42",
        "https://o11.ingest.example.io/42@evil.example/42", "")) {
      assertEquals(dsn, listOf(false, true), listOf(guard.mayStart(dsn, true), guard.mayStart(dsn, false)))
    }
    assertEquals("https://k@o1.ingest.example.io/1", ObservabilityConfig.validDsn("  https://k@o1.ingest.example.io/1\n"))
    for (dsn in listOf(null, " ", "http://k@o1.example.io/1", "https://o1.example.io/1", "https://k@localhost/1")) assertNull(ObservabilityConfig.validDsn(dsn))
    assertEquals(ours, ObservabilityConfig.validAppId(" $ours "))
    for (id in listOf(null, "1-1-1-1-1", "${ours}0")) assertNull(ObservabilityConfig.validAppId(id))
  }

  private class Crash : CrashReporting {
    val applied = mutableListOf<Boolean>()
    override fun apply(allowed: Boolean) { applied += allowed }
  }

  // A made-up id is unknown to the product's guard, so only debug builds send.
  private fun respond(prefs: Prefs, sink: Sink, crash: Crash, release: Boolean = false, enabled: Boolean = true) =
    RespondTelemetry(RespondSettings(prefs), sink, unknown, release, enabled, crash)

  @Test fun respondSharesOnlyWithConsentAfterGettingStarted() {
    val prefs = RulePrefs()
    val settings = RespondSettings(prefs)
    val sink = Sink()
    val crash = Crash()
    val r = respond(prefs, sink, crash)
    r.start()
    r.sampleOpened()
    assertEquals(emptyList<String>(), sink.sent)
    r.passStart()
    r.letterSplit(first = true, reviewers = 5, points = 12)
    r.statusChanged(comment = false, to = "my secret note")
    r.statusChanged(comment = true, to = "no-change")
    settings.shareUsage = false
    r.applySharing()
    r.tableCopied()
    settings.shareUsage = true
    r.applySharing()
    respond(prefs, sink, crash).start()
    assertEquals(listOf(false, true, false, true, true), crash.applied)
    val start = "start $unknown test=true user=${settings.analyticsId}"
    assertEquals(listOf(start, Telemetry.NEW_INSTALL, "Respond.letter.split", "Respond.status.changed", "stop", start, start,
      "Respond.launched"), sink.sent)
    val date = Telemetry.FIRST_SESSION_DATE to settings.firstSessionDate
    assertEquals(listOf(mapOf(date), mapOf("round" to "first", "reviewers" to "3+", "points" to "10-29", date),
      mapOf("kind" to "comment", "to" to "no-change", date), mapOf(date)), sink.signals.map { it.second })
  }

  @Test fun theNewInstallSignalWaitsUntilSendingRuns() {
    val prefs = RulePrefs(hashMapOf(RespondSettings.SHARE_USAGE to "false"))
    val sink = Sink()
    val r = respond(prefs, sink, Crash())
    r.passStart()
    assertFalse(RespondSettings(prefs).newInstallSent)
    prefs.map[RespondSettings.SHARE_USAGE] = "yes"
    r.applySharing()
    assertEquals(listOf(Telemetry.NEW_INSTALL), sink.signals.map { it.first })
    // Release: the guard refuses a made-up id. No sending: nothing starts.
    for ((release, enabled) in listOf(true to true, false to false)) {
      val refused = Sink()
      val crash = Crash()
      respond(RulePrefs(hashMapOf(RespondSettings.START_PASSED to "true")), refused, crash, release, enabled).start()
      assertEquals(emptyList<String>(), refused.sent)
      assertEquals(listOf(enabled), crash.applied)
    }
  }

  @Test fun countsLeaveOnlyAsBands() {
    val reviewers = listOf(-1, 0, 1, 2, 3, 50).map(RespondTelemetry::reviewerBand)
    assertEquals(listOf("0", "0", "1", "2", "3+", "3+"), reviewers)
    val points = listOf(-3, 0, 1, 9, 10, 29, 30).map(RespondTelemetry::pointBand)
    assertEquals(listOf("0", "0", "1-9", "1-9", "10-29", "10-29", "30+"), points)
  }
}
