package com.bradania.common

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * One embedded JavaScript core on its own QuickJs VM.
 *
 * A core's script leaves its export on a named global object; the host calls that object's
 * functions through [string] / [call] and reads its other values through [property].
 *
 * All VM access runs on one dispatcher: a private single-thread dispatcher by default, or one
 * the host passes to [load]. Calls through one core are serialized through a mutex.
 */
class JsCore private constructor(
    private val js: QuickJs,
    private val global: String,
    private val dispatcher: CoroutineDispatcher,
    private val ownsDispatcher: Boolean,
) {
    private val calling = Mutex()

    /**
     * Arguments handed to the running [call], read back by the script through the binding
     * defined at load rather than quoted into the call expression.
     */
    var pending: Array<Any?> = emptyArray()

    /**
     * The lock spans setting, reading and clearing [pending], so one call's arguments are never
     * replaced by another's while its script runs.
     */
    suspend fun call(function: String, vararg args: Any?): Any? = calling.withLock {
        // The name must match FUNCTION_NAME, so it holds no quote or backslash and quote() can
        // wrap it without escaping.
        require(FUNCTION_NAME.matches(function)) { "not a function name: $function" }
        withContext(dispatcher) {
            // Arguments reach the script as values through the load-time binding, never as source
            // text, so they need no quoting.
            pending = arrayOf(*args)
            try {
                js.evaluate<Any?>(
                    "$TEXT_FUNCTION($global[${function.quote()}].apply($global, $ARGS_FUNCTION()))",
                    "call-$function.js",
                ).convert()
            } catch (error: Throwable) {
                throw JsCoreException("$global.$function: ${error.message}", error)
            } finally {
                // Cleared even on failure, so no call's arguments outlive it.
                pending = emptyArray()
            }
        }
    }

    /**
     * The cast runs outside call's wrapping, so a non-string or null result throws
     * ClassCastException, not JsCoreException.
     */
    suspend fun string(function: String, vararg args: Any?): String = call(function, *args) as String

    /** Read a non-function export. */
    suspend fun property(name: String): Any? = calling.withLock {
        require(FUNCTION_NAME.matches(name)) { "not a property name: $name" }
        withContext(dispatcher) {
            js.evaluate<Any?>("$TEXT_FUNCTION($global[${name.quote()}])", "property.js").convert()
        }
    }

    /** Release the VM and drop an owned thread. */
    fun close() {
        // Close errors are ignored so an owned thread is still dropped. This neither waits for
        // [calling] nor switches thread.
        runCatching { js.close() }
        endThread()
    }

    /**
     * Release the VM once no call is running: [calling] is held for the close, which runs on
     * [dispatcher] while the caller suspends; an owned thread is dropped afterwards.
     */
    suspend fun closeWhenIdle() {
        calling.withLock {
            withContext(dispatcher) { runCatching { js.close() } }
        }
        endThread()
    }

    /** Shared thread exit: drop the owned single-thread dispatcher. A borrowed dispatcher is the
     * host's. */
    private fun endThread() {
        if (ownsDispatcher) (dispatcher as? ExecutorCoroutineDispatcher)?.close()
    }

    /**
     * Hand uint8 typed-array results back as a copied `ByteArray` and string results, which cross
     * as JSON text (see [TEXT_SCRIPT]), as the string; other values pass through.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    private fun Any?.convert(): Any? = when (this) {
        is UByteArray -> this.toByteArray()
        is String -> (Json.parseToJsonElement(this) as JsonPrimitive).content
        else -> this
    }

    companion object {
        private const val ARGS_FUNCTION = "__bradaniaCoreArgs"
        private const val TEXT_FUNCTION = "__bradaniaCoreText"

        /**
         * The VM hands strings back in modified UTF-8, which loses characters beyond the BMP
         * (emoji, mathematical letters); string results therefore cross as JSON text with every
         * surrogate escaped, which is plain BMP text.
         */
        private val TEXT_SCRIPT = """
            globalThis.$TEXT_FUNCTION = function (value) {
              return typeof value !== "string" ? value : JSON.stringify(value).replace(/[\ud800-\udfff]/g,
                function (c) { return "\\u" + c.charCodeAt(0).toString(16); });
            };
        """

        internal val FUNCTION_NAME = Regex("[A-Za-z_$][A-Za-z0-9_$]*")

        /** A fresh single-thread dispatcher on a daemon thread named [name]. */
        fun newDispatcher(name: String): CoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        }
            .asCoroutineDispatcher()

        /**
         * Load [script] (a core file that leaves its export on [global]) in a new VM created on
         * [dispatcher], and hand back the core.
         *
         * A passed dispatcher stays the caller's to close; without one, a [newDispatcher] is
         * created and closed with the core.
         */
        suspend fun load(
            script: String,
            global: String,
            filename: String,
            dispatcher: CoroutineDispatcher? = null,
        ): JsCore {
            val owns = dispatcher == null
            val threadDispatcher = dispatcher ?: newDispatcher("$global-js")
            return try {
                loadOn(script, global, filename, threadDispatcher, owns)
            } catch (error: Throwable) {
                // The core never came to life: drop a thread this call created (a passed
                // dispatcher is the caller's, untouched).
                if (owns) (threadDispatcher as? ExecutorCoroutineDispatcher)?.close()
                throw error
            }
        }

        private suspend fun loadOn(
            script: String,
            global: String,
            filename: String,
            dispatcher: CoroutineDispatcher,
            ownsDispatcher: Boolean,
        ): JsCore = withContext(dispatcher) {
            // Checked before the VM exists, so a bad name creates nothing here; load still closes
            // an owned dispatcher.
            require(FUNCTION_NAME.matches(global)) { "not a global name: $global" }
            val js = QuickJs.create(dispatcher)
            // The binding reads the core's pending arguments; the core is set before any call
            // can reach it.
            lateinit var core: JsCore
            // If the script calls this binding while loading, core is not yet set; the access
            // throws and the load fails with a JsCoreException.
            js.defineBinding(ARGS_FUNCTION, FunctionBinding { core.pending })
            try {
                js.evaluate<Any?>(TEXT_SCRIPT, "text.js")
                js.evaluate<Any?>(script, filename)
                val type = js.evaluate<String>("typeof globalThis[${global.quote()}]", "check.js")
                if (type != "object") {
                    throw JsCoreException("$filename did not set globalThis.$global (it is $type)")
                }
                core = JsCore(js, global, dispatcher, ownsDispatcher)
                core
            } catch (error: Throwable) {
                runCatching { js.close() }
                // The export check's own exception passes unchanged; any other failure is wrapped
                // once with the filename.
                throw if (error is JsCoreException) error
                else JsCoreException("$filename: ${error.message}", error)
            }
        }

        /** Quote a validated name for use as a JS bracket-accessor string. */
        private fun String.quote(): String = "\"$this\""
    }
}
