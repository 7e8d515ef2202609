package com.bradania.common

/**
 * The facade the feature slices inject — never the SDK directly, so no vendor leaks past [TelemetrySink].
 * Events are sent only while [apply] has started the sink.
 */
class Telemetry(
    private val prefix: String,
    private val sink: TelemetrySink?,
    appId: String?,
    guard: TelemetryDeckAppIdGuard,
    private val isRelease: Boolean,
    /** When false, [apply] never starts the SDK, so no event ever leaves the machine. */
    private val sendingEnabled: Boolean,
    private val firstSessionDate: () -> String? = { null },
    private val user: () -> String,
) {
    /** The App ID the SDK is configured with, or null when its verdict must not start sending. */
    val appId: String? = ObservabilityConfig.validAppId(appId)?.takeIf { guard.mayStart(guard.verdict(it), isRelease) }

    /** True between a successful start and its matching stop. */
    @Volatile
    var running: Boolean = false
        private set

    /**
     * Reconcile sending with the effective consent: [allowed] is [sharingAllowed]. Starts the SDK only when
     * allowed, enabled, and configured; otherwise stops a running SDK. Idempotent — no call (re)starts an
     * already-running SDK.
     */
    @Synchronized
    fun apply(allowed: Boolean) {
        val id = appId
        if (allowed && sendingEnabled && id != null && sink != null) {
            // A start that throws leaves running false, so a later apply retries it. A running SDK
            // is never started twice.
            if (!running) if (runCatching { sink?.start(id, testMode = !isRelease, user = user()) }.isSuccess) running = true
        } else if (running) {
            // A failing stop is swallowed, and running is still cleared so that a later allowed
            // apply starts again.
            runCatching { sink?.stop() }
            running = false
        }
    }

    /** Emit a user-intent signal ([name] given without the app prefix). No-op unless sending is running. */
    fun signal(name: String, parameters: Map<String, String> = emptyMap()) = send(prefix + name, parameters)

    /** The first-launch signal. */
    fun newInstall() = send(NEW_INSTALL, emptyMap())

    /** Sends [type] with the first-session date attached when known; failures are swallowed. */
    private fun send(type: String, parameters: Map<String, String>) {
        // Read without the lock. @Volatile makes the latest apply visible here, though a stop can
        // still race a send that is already under way.
        if (!running) return
        runCatching {
            val date = firstSessionDate()
            // Map plus replaces existing keys, so the first-session date overrides any caller
            // parameter with the same name.
            sink?.signal(type, if (date != null) parameters + (FIRST_SESSION_DATE to date) else parameters)
        }
    }

    companion object {
        const val NEW_INSTALL = "TelemetryDeck.Acquisition.newInstallDetected"
        const val FIRST_SESSION_DATE = "TelemetryDeck.Acquisition.firstSessionDate"

        /** Sharing is allowed only when sending is enabled, the switch is on, and the start has passed. */
        fun sharingAllowed(sendingEnabled: Boolean, switchOn: Boolean, startPassed: Boolean): Boolean =
            sendingEnabled && switchOn && startPassed
    }
}
