/*
 * Performs one blocking HTTP request on the IO dispatcher and returns its status with the whole
 * body as bytes. Settings are applied before reading the status starts the exchange, and the
 * connection is disconnected afterwards even when reading throws.
 */
package com.bradania.common

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [Http] over [HttpURLConnection], run on [Dispatchers.IO]. Redirects are not followed; an error status
 * reads the error stream, and a missing body yields an empty one.
 */
class UrlConnectionHttp(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
) : Http {

    override suspend fun send(method: String, url: String, headers: Map<String, String>): HttpResponse =
        withContext(Dispatchers.IO) {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                // A 3xx response is returned as is, with its own status and body.
                connection.instanceFollowRedirects = false
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // Reading the status sends the request, so every setting above must come before
                // it.
                val status = connection.responseCode
                // From status 400 up, inputStream would throw, so the error stream is read
                // instead.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                // The error stream can be null when there is no body, which yields an empty array.
                val body = stream?.use { it.readBytes() } ?: ByteArray(0)
                HttpResponse(status, body)
            } finally {
                connection.disconnect()
            }
        }
}
