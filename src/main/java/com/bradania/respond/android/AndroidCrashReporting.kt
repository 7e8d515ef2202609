/*
 * Turns Sentry crash reporting on or off to match a consent flag. apply starts the Android SDK
 * only when reporting is allowed, the DSN passes validation and RespondIds.sentryGuard permits a
 * start. It closes Sentry again once consent is withdrawn or the DSN stops qualifying. isReady
 * records whether the SDK is running, and @Synchronized keeps concurrent apply calls from racing
 * on it.
 */
package com.bradania.respond.android

import android.content.Context
import com.bradania.common.ClientInfo
import com.bradania.common.CrashReporting
import com.bradania.common.ObservabilityConfig
import com.bradania.common.sentry.SentryScrubber
import com.bradania.respond.core.RespondIds
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid

/** The Android crash reporting, through Sentry. */
class AndroidCrashReporting(
  private val context: Context,
  private val client: ClientInfo,
  private val isRelease: Boolean,
) : CrashReporting {

  /**
   * Volatile, so threads that read it without the apply lock still see the latest value.
   */
  @Volatile var isReady: Boolean = false
    private set

  @Synchronized
  override fun apply(allowed: Boolean) {
    val dsn = ObservabilityConfig.validDsn("https://SENTRY_PUBLIC_KEY@o0.ingest.us.sentry.io/0")
        ?.takeIf { RespondIds.sentryGuard.mayStart(it, isRelease) }
    if (allowed && dsn != null && !isReady) {
      // A throwing init is swallowed and leaves isReady false, so a later apply(true) tries again.
      val opened = runCatching {
        SentryAndroid.init(context.applicationContext) { options ->
          SentryScrubber.configure(
            options,
            dsn,
            "com.bradania.respond@${client.version}+${client.build}",
            if (isRelease) "production" else "debug",
            false,
          )
          options.setTag("platform", "android")
          options.setTag("distribution", "apk")
          options.isAttachScreenshot = false
          options.isAttachViewHierarchy = false
          options.profilesSampleRate = 0.0
          options.isAnrEnabled = true
          options.isEnableUserInteractionTracing = false
          options.isEnableUserInteractionBreadcrumbs = false
          options.isEnableNdk = false
        }
      }.isSuccess
      if (opened) isReady = true
      return
    }
    // E.g. apply(false) after a successful start closes Sentry, while apply(false) before any
    // start does nothing.
    if ((!allowed || dsn == null) && isReady) {
      runCatching { Sentry.close() }
      isReady = false
    }
  }
}
