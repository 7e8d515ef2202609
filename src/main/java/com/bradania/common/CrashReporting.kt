package com.bradania.common

/**
 * The platform's crash-reporting pipeline. [apply] follows the same consent as telemetry:
 * it starts reporting when [allowed] and stops it otherwise.
 */
interface CrashReporting {
    fun apply(allowed: Boolean)
}
