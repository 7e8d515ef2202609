/*
 * Strips or redacts identifying data from Sentry events and breadcrumbs, handing text, path and
 * value redaction to CrashScrubber. configure registers both scrub overloads as the beforeSend and
 * beforeBreadcrumb hooks, so outgoing events and breadcrumbs pass through them, and a throw in
 * either hook drops the item. The event scrub changes the event in place, field by field, and ends
 * by running the breadcrumb scrub on each attached breadcrumb. The shared environment field is the
 * default Environment for both overloads.
 */
package com.bradania.common.sentry

import com.bradania.common.CrashScrubber
import io.sentry.Breadcrumb
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.protocol.SentryStackFrame
import io.sentry.protocol.SentryStackTrace

object SentryScrubber {

    /**
     * Volatile, so a value set on one thread is visible to the Sentry callback threads that read
     * it through the default parameter.
     */
    @Volatile
    var environment: CrashScrubber.Environment = CrashScrubber.Environment.NONE

    /**
     * Returns the same instance it was given, after mutating it; env is bound once per call, so
     * every field is redacted under one Environment.
     */
    fun scrub(
        event: SentryEvent,
        env: CrashScrubber.Environment = environment,
    ): SentryEvent {

        // Remove built-in identity fields.
        event.user = null
        event.serverName = null
        event.contexts.device?.name = null

        // Scrub text fields on the event message.
        event.message?.let { msg ->
            msg.formatted = msg.formatted?.let { CrashScrubber.redactText(it, env) }
            msg.message = msg.message?.let { CrashScrubber.redactText(it, env) }
            msg.params = msg.params?.map { CrashScrubber.redactText(it, env) }
        }

        // Scrub exception values and frame paths.
        event.exceptions?.forEach { ex ->
            ex.value = ex.value?.let { CrashScrubber.redactExceptionText(it, env) }
            ex.mechanism?.let { m ->
                m.description = m.description
                    ?.let { CrashScrubber.redactExceptionText(it, env) }
                // Mechanism data is redacted as one whole map through redactMap, which replaces
                // the original map with a mutable copy.
                m.data = m.data?.let { redactMap(it, env) }
            }
            scrubFrames(ex.stacktrace)
        }

        event.threads?.forEach { thread ->
            thread.name = thread.name?.let { CrashScrubber.redactText(it, env) }
            scrubFrames(thread.stacktrace)
        }

        // Redact native binary image paths.
        event.debugMeta?.images?.forEach { image ->
            image.codeFile = image.codeFile?.let { CrashScrubber.redactFramePath(it) }
            image.debugFile = image.debugFile?.let { CrashScrubber.redactFramePath(it) }
        }

        // Redact extras map.
        event.extras?.keys?.toList()?.forEach { key ->
            if (CrashScrubber.isSensitiveExtraKey(key)) {
                // Keys were copied with toList, so removing or replacing extras here does not
                // disturb the iteration.
                event.removeExtra(key)
            } else {
                val value = event.getExtra(key)
                // Null extras are left untouched.
                if (value != null) event.setExtra(key, CrashScrubber.redactValue(value, env))
            }
        }

        // Remove device app hash.
        event.contexts.app?.deviceAppHash = null

        // Redact contexts values.
        for (key in event.contexts.keys().toList()) {
            val ctx = event.contexts.get(key)
            // Only map and string contexts are rewritten, which is why the typed device and app
            // fields are cleared separately above.
            if (ctx is Map<*, *> || ctx is String) {
                event.contexts.put(key, CrashScrubber.redactValue(ctx, env))
            }
        }

        // Redact tags values.
        event.tags?.keys?.toList()?.forEach { key ->
            event.getTag(key)?.let { event.setTag(key, CrashScrubber.redactText(it, env)) }
        }

        // Transaction names.
        event.transaction = event.transaction?.let { CrashScrubber.redactText(it, env) }

        // Request — keep host only, drop everything else.
        event.request?.let { req ->
            req.url = req.url?.let { CrashScrubber.hostOnly(it) ?: CrashScrubber.redactText(it, env) }
            // The URL keeps only its host, or becomes fully redacted text when hostOnly yields
            // null; every other request part is discarded.
            req.queryString = null
            req.fragment = null
            req.cookies = null
            req.headers = null
            req.envs = null
            req.data = null
        }

        // Breadcrumbs.
        event.breadcrumbs?.forEach { crumb -> scrub(crumb, env) }

        return event
    }

    fun scrub(
        crumb: Breadcrumb,
        env: CrashScrubber.Environment = environment,
    ): Breadcrumb {
        crumb.message = crumb.message?.let { CrashScrubber.redactText(it, env) }

        val data = crumb.data
        // HTTP crumbs use an allowlist: keys outside HTTP_BREADCRUMB_KEYS are removed, url is cut
        // to its host, reason is redacted, and other allowed keys stay verbatim.
        if (crumb.category == "http" || crumb.type == "http") {
            // Iterates a toMap snapshot, so removeData and setData can change the crumb's data
            // inside the loop.
            for ((key, value) in data.toMap()) {
                if (key !in CrashScrubber.HTTP_BREADCRUMB_KEYS) {
                    crumb.removeData(key)
                } else if (key == "url" && value is String) {
                    val reduced = CrashScrubber.hostOnly(value)
                        ?: CrashScrubber.redactText(value, env)
                    crumb.setData(key, reduced)
                } else if (key == "reason" && value is String) {
                    crumb.setData(key, CrashScrubber.redactText(value, env))
                }
            }
        } else {
            // Other crumbs use a denylist; kept values are redacted, and a null result from
            // redactValue leaves the original value in place.
            for ((key, value) in data.toMap()) {
                if (key in CrashScrubber.UI_BREADCRUMB_DROPPED_KEYS) {
                    crumb.removeData(key)
                } else {
                    CrashScrubber.redactValue(value, env)?.let { crumb.setData(key, it) }
                }
            }
        }

        return crumb
    }

    /**
     * Only filename, absPath and package are rewritten; other frame fields pass through unchanged.
     */
    private fun scrubFrames(stacktrace: SentryStackTrace?) {
        stacktrace?.frames?.forEach { frame: SentryStackFrame ->
            frame.filename = frame.filename?.let { CrashScrubber.redactFramePath(it) }
            frame.absPath = frame.absPath?.let { CrashScrubber.redactFramePath(it) }
            frame.`package` = frame.`package`?.let { CrashScrubber.redactFramePath(it) }
        }
    }

    private fun redactMap(
        map: Map<String, Any?>,
        env: CrashScrubber.Environment,
    ): MutableMap<String, Any?> {
        val sanitized = CrashScrubber.redactValue(map, env)

        // The cast depends on redactValue returning a Map for a Map input; otherwise the exception
        // escapes to configure's hook, which drops the event.
        @Suppress("UNCHECKED_CAST")
        return (sanitized as Map<String, Any?>).toMutableMap()
    }

    fun configure(
        options: SentryOptions,
        dsn: String,
        release: String,
        environment: String,
        debug: Boolean,
    ) {
        options.dsn = dsn
        options.release = release
        options.environment = environment
        // Turns off Sentry's default PII collection and server-name attachment, complementing the
        // manual nulling in scrub.
        options.isSendDefaultPii = false
        options.isAttachServerName = false
        // No performance tracing
        options.tracesSampleRate = 0.0
        options.isDebug = debug
        // Any Throwable from scrubbing returns null, and returning null means Sentry does not send
        // the event.
        options.setBeforeSend { event, _ ->
            try {
                scrub(event)
            } catch (_: Throwable) {
                null // drop rather than forward an unscrubbed event
            }
        }
        options.setBeforeBreadcrumb { crumb, _ ->
            try {
                scrub(crumb)
            } catch (_: Throwable) {
                null
            }
        }
    }
}
