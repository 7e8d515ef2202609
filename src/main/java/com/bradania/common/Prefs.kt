package com.bradania.common

/** Durable key→string storage. Plain strings only; a null value removes the key. */
interface Prefs {
    /**
     * Nullable, so callers must handle a key with no stored string.
     */
    fun string(key: String): String?
    fun putString(key: String, value: String?)
}
