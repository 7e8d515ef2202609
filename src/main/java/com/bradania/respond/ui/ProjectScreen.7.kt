package com.bradania.respond.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun onStatusChange(model: ProjectModel, point: RespondView.Point, it: String) {
    model.setStatus(point.id, it)
}

private fun onMerge(model: ProjectModel, point: RespondView.Point, open: MutableState<Boolean>) {
    // The menu is closed before the merge runs, so it stays closed even if the merge throws.
    setMenuOpen(open, false)
    model.merge(point.id)
}

private fun onSplit(model: ProjectModel, point: RespondView.Point, open: MutableState<Boolean>) {
    setMenuOpen(open, false)
    model.split(point.id)
}

private fun onNoteChange(model: ProjectModel, point: RespondView.Point, it: String) {
    model.setNote(point.id, it)
}

/** Selectable text, split into paragraphs at blank lines; quiet text uses the softer ink. */
@Composable
private fun Paragraphs(text: String, quiet: Boolean) {
    val c = LocalColors.current
    // One container around the whole column lets a selection run across paragraph boundaries.
    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Splits only on exactly two newlines, so "a\n\nb" gives ["a", "b"] but "a\n\n\nb"
            // gives ["a", "\nb"]. Text without a blank line, including an empty string, still
            // renders as one Text.
            text.split("\n\n").forEach {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyLarge.ofContent(),
                    color = if (quiet) c.ink2 else c.ink,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
