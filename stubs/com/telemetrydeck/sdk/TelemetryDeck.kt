/*
 * Stand-in for the TelemetryDeck Android SDK, which no registry reachable here serves.
 * It has only the members AndroidTelemetryDeck calls. It sends nothing: it keeps whether it
 * was started, with which settings, and the signals it was given, in memory.
 */
package com.telemetrydeck.sdk

import android.content.Context

class TelemetryDeck private constructor(
    val appID: String?,
    val defaultUser: String?,
    val testMode: Boolean,
) {
    data class Signal(val type: String, val parameters: Map<String, String>, val user: String?)

    class Builder {
        private var appID: String? = null
        private var defaultUser: String? = null
        private var testMode = false

        fun appID(id: String) = apply { appID = id }
        fun defaultUser(user: String) = apply { defaultUser = user }
        fun inMemoryOnly(value: Boolean) = apply {}
        fun testMode(value: Boolean) = apply { testMode = value }
        fun showDebugLogs(value: Boolean) = apply {}

        internal fun build() = TelemetryDeck(appID, defaultUser, testMode)
    }

    companion object {
        /** The running instance, null while stopped. */
        @Volatile
        var running: TelemetryDeck? = null
            private set

        /** Every signal received while running. */
        val signals: MutableList<Signal> = java.util.Collections.synchronizedList(mutableListOf())

        fun start(context: Context, builder: Builder) {
            running = builder.build()
        }

        fun stop() {
            running = null
        }

        fun signal(
            signalName: String,
            params: Map<String, String> = emptyMap(),
            customUserID: String? = null,
            floatValue: Double? = null,
        ) {
            val deck = running ?: return
            signals.add(Signal(signalName, params, customUserID ?: deck.defaultUser))
        }
    }
}
