package com.bradania.respond.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Collapsible section: a tappable header row with a title and a chevron,
// followed by content that expands and collapses.
@Composable
private fun Disclosure(
    title: String,
    initiallyOpen: Boolean,
    strong: Boolean,
    content: @Composable () -> Unit,
) {
    val c = LocalColors.current
    // initiallyOpen is read only on first composition; later changes to it leave the current open
    // state alone, since remember has no key.
    var open by remember { mutableStateOf(initiallyOpen) }
    Column {
        // The whole full-width row toggles, not just the chevron.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = !open }
                .padding(horizontal = 0.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 fills the spare width, pushing the chevron to the end.
            Text(
                title, color = if (strong) c.ink else c.ink2,
                style = if (strong) MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
                else MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            Icon(
                if (open) RespondIcons.chevronDown else RespondIcons.chevronRight,
                contentDescription = null,
                tint = c.accent,
                modifier = Modifier.size(16.dp),
            )
        }
        // While collapsed, content leaves composition once the exit animation ends, so state it
        // remembers is lost and rebuilt on reopening.
        AnimatedVisibility(visible = open) { content() }
    }
}
