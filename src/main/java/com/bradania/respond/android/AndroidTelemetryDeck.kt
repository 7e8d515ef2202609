/*
 * Forwards telemetry to the TelemetryDeck SDK: start sets the app id, default user and test mode,
 * keeps signals in memory only and hides debug logs, while stop and signal pass straight through.
 */
package com.bradania.respond.android

import android.content.Context
import com.bradania.common.TelemetrySink
import com.telemetrydeck.sdk.TelemetryDeck
import java.io.IOException

/** The Android TelemetryDeck signal path. */
class AndroidTelemetryDeck(private val context: Context) : TelemetrySink {

  @Throws(IOException::class)
  override fun start(appId: String, testMode: Boolean, user: String) {
    TelemetryDeck.start(
      context.applicationContext,
      TelemetryDeck.Builder()
        .appID(appId)
        .defaultUser(user)
        .inMemoryOnly(true)
        .testMode(testMode)
        .showDebugLogs(false),
    )
  }

  override fun stop() {
    TelemetryDeck.stop()
  }

  override fun signal(name: String, parameters: Map<String, String>) {
    // Name and parameters go through unchanged; the two trailing arguments stay null.
    TelemetryDeck.signal(
      name,
      parameters,
      null,
      null,
    )
  }
}
