/*
 * Carries the integer status and raw body bytes that Http.send returns.
 */
package com.bradania.common

class HttpResponse(
    val status: Int,
    val body: ByteArray,
)
