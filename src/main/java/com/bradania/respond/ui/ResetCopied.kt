package com.bradania.respond.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the clipboard-copy confirmation after a short delay. */
suspend fun resetCopied(copied: MutableState<Boolean>) {
    // Waits 2.5 seconds. If the coroutine is cancelled during the wait, the flag stays true.
    delay(2500)
    copied.value = false
}
