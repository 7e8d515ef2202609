package com.bradania.common

/**
 * Platform HTTP transport.
 */
interface Http {
    /**
     * Sends a single request and returns its status and body.
     */
    suspend fun send(method: String, url: String, headers: Map<String, String>): HttpResponse
}
