package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondCore

// Status chip that opens a dropdown listing every status.
@Composable
private fun StatusMenu(current: String, onChange: (String) -> Unit) {
    val c = LocalColors.current; val core = LocalCore.current
    // Stays true until an item is picked or the menu is dismissed.
    var open by remember { mutableStateOf(false) }
    val tint = c.status(current)
    // This label becomes the whole chip's content description, so screen readers hear "status:
    // name" once instead of reading each child.
    val statusText = t("status") + ": " + core.statusName(current)
    // The menu sits in the same Box as the chip so it anchors to the chip's position.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            Modifier
                .heightIn(min = 32.dp)
                .background(tint.copy(alpha = 0.10f), RoundedCornerShape(50))
                .border(1.dp, tint.copy(alpha = 0.45f), RoundedCornerShape(50))
                .clickable { open = true }
                .padding(horizontal = 10.dp)
                .testTag("ui.status")
                .semantics { contentDescription = statusText },
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icons pass a null description because the row's semantics already carry the
            // status text.
            Icon(RespondIcons.status(current), null, Modifier.size(16.dp), tint = tint)
            Text(core.statusName(current), style = MaterialTheme.typography.bodyMedium, color = c.ink)
            Icon(RespondIcons.upDown, null, Modifier.size(12.dp), tint = c.ink2)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Every status is listed, including the current one, which only gets a check mark;
            // choosing it still calls onChange with the unchanged id.
            core.statuses.forEach { statusId ->
                DropdownMenuItem(
                    text = { Text(core.statusName(statusId)) },
                    onClick = { onChange(statusId); open = false },
                    leadingIcon = { Icon(RespondIcons.status(statusId), null, Modifier.size(18.dp), tint = c.status(statusId)) },
                    trailingIcon = if (statusId == current) {
                        { Icon(RespondIcons.done, null, Modifier.size(16.dp)) }
                    } else { null }
                )
            }
        }
    }
}
