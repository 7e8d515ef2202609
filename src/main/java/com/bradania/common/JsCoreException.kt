/*
 * An exception with a message and an optional cause, null by default.
 */
package com.bradania.common

class JsCoreException(message: String, cause: Throwable? = null) : Exception(message, cause)
