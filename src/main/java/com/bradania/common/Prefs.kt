package com.bradania.common

/** Durable key→string storage. Plain strings only. */
interface Prefs {
    /**
     * Nullable, so callers must handle a key with no stored string.
     */
    fun string(key: String): String?
    fun putString(key: String, value: String)
}
