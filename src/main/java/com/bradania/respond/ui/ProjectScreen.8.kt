package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

@Composable
private fun NoteField(note: String, commit: (String) -> Unit) {
    // local copy of the note; every edit is also passed on to commit
    val c = LocalColors.current
    // Remembered without a key, so a later change to note from the caller never resets the field
    // while it stays composed.
    var text by remember { mutableStateOf(note) }
    BasicTextField(value = text, onValueChange = { text = it; commit(it) },
        textStyle = MaterialTheme.typography.bodyMedium.ofContent().copy(color = c.ink),
        maxLines = 6,
        cursorBrush = SolidColor(c.accent),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().background(c.soft, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp), Alignment.TopStart) {
                // placeholder while the note is empty
                if (text.isEmpty()) Text(t("pointNote"), color = c.ink2, style = MaterialTheme.typography.bodyMedium)
                // Drawn after the placeholder, so the input lies over it in the same box; the
                // placeholder reads the local text and disappears with the first keystroke.
                inner()
            }
        })
}
