package com.bradania.common

import java.io.IOException
import java.net.URI

/**
 * The app-update endpoint: its URL, the allowlist for links it hands out, and the fetch.
 */
object AppUpdate {

    const val BRADANIA = "https://vendor.example"

    /** The app-update URL under [apiBase]. */
    fun endpoint(apiBase: String): String = apiBase.trimEnd(*charArrayOf()) + "/api/app-update"

    /**
     * Whether [url] may be opened. On Android a Play link always passes, and https on the
     * vendor host only for sideloaded builds; elsewhere only https on the vendor host.
     * It is matched by parsing rather than prefix, so a look-alike host does not pass.
     */
    fun opens(url: String, os: String, sideload: Boolean): Boolean =
        if (os == "android") isPlay(url) || (sideload && isHttpsOn(url, "vendor.example"))
        else isHttpsOn(url, "vendor.example")

    /** Whether [url] is a `market:` link or https on the Play Store host. */
    fun isPlay(url: String): Boolean {
        val uri = parse(url) ?: return false
        return uri.scheme.equals("market", ignoreCase = true) ||
            isHttpsOn(url, "play.google.com")
    }

    /** Whether [url] parses to https on exactly [host] (default port, no userinfo). */
    private fun isHttpsOn(url: String, host: String): Boolean {
        val uri = parse(url) ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.rawUserInfo == null &&
            uri.port == -1 &&
            uri.host.equals(host, ignoreCase = true)
    }

    /** Null for anything that is not a well-formed URI — malformed, or containing whitespace. */
    private fun parse(url: String): URI? {
        if (url.any { it.isWhitespace() }) return null
        return runCatching { URI(url) }.getOrNull()
    }

    /** Fetches [endpoint]: the body as text on 200, null on any other status or an I/O error. */
    fun source(http: Http, endpoint: String, client: ClientInfo): suspend () -> String? = {
        try {
            val response = http.send(
                "GET",
                endpoint,
                headers = mapOf(
                    "Accept" to "application/json",
                    "X-Bradania-Client" to client.header,
                ),
            )
            if (response.status == 200) response.body.decodeToString() else null
        } catch (error: IOException) {
            null
        }
    }
}
