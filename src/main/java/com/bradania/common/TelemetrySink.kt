package com.bradania.common

import java.io.IOException

/**
 * The vendor surface, implemented by the platform adapter over the TelemetryDeck SDK. [Telemetry] calls
 * [start] to begin sending, [signal] while running, and [stop] to end sending.
 */
interface TelemetrySink {
    /**
     * If this throws, Telemetry stays not running and the next apply tries to start again.
     */
    @Throws(IOException::class)
    fun start(appId: String, testMode: Boolean, user: String)

    fun signal(name: String, parameters: Map<String, String>)

    fun stop()
}
