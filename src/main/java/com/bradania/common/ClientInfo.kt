package com.bradania.common

/**
 * Identifies a client binary. The client header is `{product}-{os}/{version} ({build})`,
 * derived from these fields.
 */
data class ClientInfo(
    /** Product name. */
    val product: String,
    /** Platform name, e.g. as returned by [desktopOs]. */
    val os: String,
    /** User-facing release version. */
    val version: String,
    /** Build identifier. */
    val build: String,
    /** CPU architecture; empty when not given. */
    val arch: String = "",
) {
    /** Product qualified by the platform. */
    val platform: String get() = "$product-$os"

    /** The client header, `{platform}/{version} ({build})`. */
    val header: String get() = "$platform/$version ($build)"

    companion object {
        /** The `os` segment for the given desktop OS name. */
        fun desktopOs(osName: String): String {
            // Lowercased so names such as "Mac OS X" or "Windows 11" match.
            val name = osName.lowercase()
            return when {
                // This test must come before the "win" test: "darwin" contains "win" and would
                // otherwise map to windows.
                name.contains("mac") || name.contains("darwin") -> "macos"
                // Any name matching neither test, including an empty one, falls through to linux.
                name.contains("win") -> "windows"
                else -> "linux"
            }
        }
    }
}
