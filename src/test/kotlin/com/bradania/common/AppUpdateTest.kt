package com.bradania.common

import com.bradania.common.AppUpdatePolicy.Kind
import com.bradania.common.ui.AppUpdateModel
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

internal class RulePrefs(val map: MutableMap<String, String> = HashMap()) : Prefs {
  override fun string(key: String) = map[key]
  override fun putString(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
}

class AppUpdateTest {
  private val me = "respond-android"
  private fun body(entry: String, others: String = "") = """{"platforms":{"$me":$entry$others},"extra":[1]}"""
  private fun decode(entry: String) = AppUpdateInfo.decode(body(entry), me)

  @Test fun decodeKeepsOnlyWellFormedFields() {
    assertEquals(AppUpdateInfo("1.2", 12, "2.0.1", 40, "market://details?id=x", mapOf("en" to "Hi", "pt" to "x".repeat(500))),
      decode("""{"minimumVersion":" 1.2 ","minimumBuild":12,"latestVersion":"2.0.1","latestBuild":40,
        "url":"market://details?id=x","message":{"en":"  Hi ","de":"  ","fr":5,"pt":"${"x".repeat(600)}"}}"""))
    for (v in listOf(""""1.2.3.4.5"""", """"1.a"""", "2")) assertNull(v, decode("""{"latestVersion":$v}""").latestVersion)
    for (b in listOf(""""12"""", "-1", "12.5")) assertNull(b, decode("""{"latestBuild":$b}""").latestBuild)
    for (u in listOf("javascript:alert(1)", "https://", "https://a b.example/", "ftp://x.example/", "market:", "/x")) {
      assertNull(u, decode("""{"url":"$u"}""").url)
    }
    assertEquals(AppUpdateInfo.NONE, AppUpdateInfo.decode("""{"platforms":{"respond-ios":{"latestBuild":9}}}""", me))
    for (foreign in listOf("<html>", "[]", "{}", """{"platforms":[]}""")) {
      assertTrue(foreign, runCatching { AppUpdateInfo.decode(foreign, me) }.exceptionOrNull() is IllegalArgumentException)
      assertNull(AppUpdateInfo.ownPart(foreign, me))
    }
    val info = AppUpdateInfo(messages = mapOf("pt-BR" to "br", "pt" to "pt", "en" to "en", "FR" to "fr"))
    for ((tag, text) in listOf("PT_br" to "br", "pt-PT" to "pt", "fr-CA" to "fr", "de" to "en")) assertEquals(text, info.messageFor(tag))
  }

  @Test fun versionsCompareByNumericParts() {
    assertTrue(AppUpdateInfo.compareVersions("1.10", "1.9") > 0)
    assertTrue(AppUpdateInfo.compareVersions("2.0", "10.0") < 0)
    assertEquals(0, AppUpdateInfo.compareVersions(" 1.2\t", "1.2.0"))
    for (v in listOf("1", "1.2.3.4", " 2.0\u00a0")) assertTrue(v, AppUpdateInfo.isVersion(v))
    for (v in listOf("1.2.3.4.5", "1.a", "", "1..2", "1.2\n")) assertFalse(v, AppUpdateInfo.isVersion(v))
  }

  @Test fun decideRequiresBelowTheFloorAndRecommendsBelowLatest() {
    val info = AppUpdateInfo("1.5", 100, "2.0", 200, "market://x")
    val cases = listOf("1.4" to 150 to Kind.REQUIRED, "1.5" to 50 to Kind.REQUIRED, "3.0" to 10 to Kind.REQUIRED,
      "1.5" to null to Kind.RECOMMENDED, "2.0" to 150 to Kind.RECOMMENDED,
      "2.0" to 200 to Kind.NONE, "2.0" to null to Kind.NONE, "garbage" to 1 to Kind.NONE)
    for ((running, kind) in cases) assertEquals("$running", kind, AppUpdatePolicy.decide(running.first, running.second, info).kind)
    val required = AppUpdatePolicy.decide("1.4", 150, info)
    assertEquals(listOf("2.0+200", "market://x"), listOf(required.noticeKey, required.url))
    assertEquals("2.0+", AppUpdatePolicy.decide("1.5", null, info).noticeKey)
    assertEquals("3.0", AppUpdatePolicy.decide("2.0", null, AppUpdateInfo(minimumVersion = "3.0", latestVersion = "2.5")).version)
    val i = AppUpdatePolicy.CHECK_INTERVAL_MILLIS
    assertEquals(listOf(true, false, true, true), listOf(AppUpdatePolicy.isStale(null, 0),
      AppUpdatePolicy.isStale(1_000, 1_000 + i - 1), AppUpdatePolicy.isStale(1_000, 1_000 + i), AppUpdatePolicy.isStale(1_000, 999)))
  }

  private val answers = ArrayDeque<() -> String?>()
  private var asked = 0
  private val fetch: suspend () -> String? = { asked++; answers.removeFirst()() }

  @Test fun aCheckStampsFirstAndFailuresKeepThePreviousAnswer() = runBlocking {
    val prefs = RulePrefs()
    var now = 1_000L
    val checker = AppUpdateChecker(AppUpdateModel.PrefsStore(prefs, "respond"), me, "1.0", 5, fetch) { now }
    answers += { body("""{"latestVersion":"2.0","latestBuild":40}""", ""","respond-ios":{"secret":"x"}""") }
    checker.check()
    assertFalse(prefs.map["respond.appUpdate.body"]!!.contains("respond-ios"))
    for (failure in listOf<() -> String?>({ throw IOException("down") }, { null }, { "<html>" }, { """{"platforms":1}""" })) {
      now += 10
      answers += failure
      checker.check()
      assertEquals(listOf(now, 1_000L), listOf(checker.lastCheckedAtMillis, checker.answeredAtMillis))
      assertEquals(Kind.RECOMMENDED to "2.0+40", checker.decision.let { it.kind to it.noticeKey })
    }
    // Stamped as a check begins: a full interval after any check.
    now += AppUpdatePolicy.CHECK_INTERVAL_MILLIS - 1
    checker.checkIfStale()
    assertEquals(5, asked)
    now += 1
    answers += { """{"platforms":{}}""" }
    checker.checkIfStale()
    assertEquals(6 to Kind.NONE, asked to checker.decision.kind)
    // A malformed stored time reads as never checked.
    prefs.map["respond.appUpdate.checkedAt"] = "soon"
    answers += { null }
    checker.checkIfStale()
    assertEquals(7, asked)
  }

  @Test fun dismissingHidesOnlyThatNoticeAndRequiredCannotBeDismissed() = runBlocking {
    val prefs = RulePrefs()
    fun checker(prefix: String = "respond") = AppUpdateChecker(AppUpdateModel.PrefsStore(prefs, prefix), me, "1.0", 5, fetch)
    answers += { body("""{"latestVersion":"2.0","latestBuild":40}""") }
    val first = checker().apply { check() }
    first.dismiss(first.notice!!)
    assertNull(first.notice)
    assertNull(checker().notice)
    assertNull(checker("other").lastCheckedAtMillis)
    answers += { body("""{"latestVersion":"2.1","latestBuild":41}""") }
    first.check()
    assertEquals("2.1+41", first.notice!!.noticeKey)
    answers += { body("""{"minimumVersion":"2.1"}""") }
    first.check()
    first.dismiss(first.decision)
    assertEquals(Kind.REQUIRED, first.decision.kind)
    assertNull(first.notice)
  }

  @Test fun onlyExactHostsOpenAndSideloadsNeverGetPlayLinks() {
    val names = AppUpdateNames("respond", "com.bradania.respond")
    val vendor = "https://vendor.example/download/android/respond?v=2"
    for (url in listOf(names.play, "market://details?id=x", "HTTPS://PLAY.GOOGLE.COM/x")) {
      assertEquals(url, listOf(true, false), listOf(AppUpdate.opens(url, "android", false), AppUpdate.opens(url, "windows", false)))
    }
    assertEquals(listOf(false, true, true), listOf(AppUpdate.opens(vendor, "android", false),
      AppUpdate.opens(vendor, "android", true), AppUpdate.opens(vendor, "windows", false)))
    val evil = "https://play.google.com.evil.example/x"
    for (url in listOf(evil, "https://play.google.com@evil.example/", "https://u@play.google.com/", "https://play.google.com:444/",
        "http://play.google.com/", " https://play.google.com/", "https://vendor.example.evil.example/", "https://vendor.example:8443/")) {
      assertEquals(url, listOf(false, false), listOf(AppUpdate.opens(url, "android", true), AppUpdate.opens(url, "windows", true)))
    }
    val targets = listOf(Triple(null, false, names.play), Triple(vendor, false, names.play), Triple("market:x", false, "market:x"),
      Triple(names.play, true, names.androidDownload), Triple(null, true, names.androidDownload),
      Triple(evil, true, names.androidDownload), Triple(vendor, true, vendor))
    for ((url, sideload, expected) in targets) assertEquals("$url $sideload", expected, names.target(url, "android", sideload))
  }
}
