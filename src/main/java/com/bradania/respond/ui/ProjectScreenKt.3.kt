package com.bradania.respond.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun TableCard(model: ProjectModel, initiallyCopied: Boolean) = Card {
    val c = localColors.current
    val scope = rememberCoroutineScope()
    // Seeded only on first composition; remember has no key, so a later change to initiallyCopied
    // is ignored.
    val copied = remember { mutableStateOf(initiallyCopied) }
    Text(t("copyTableHint"), color = c.ink2, style = MaterialTheme.typography.bodyMedium)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        QuietButton(
            {
                model.copyTable()
                copied.value = true
                // The scope belongs to this card's composition, so a pending hide is cancelled if
                // the card leaves the screen. Every click launches a separate coroutine.
                scope.launch {
                    hideCopiedLater(copied)
                }
            },
            Modifier.testTag("ui.table.copy"),
        ) {
            Text(t("copyTable"))
        }
        AnimatedVisibility(copied.value) {
            Text(t("copiedTable"), color = c.ink2, style = MaterialTheme.typography.bodySmall)
        }
    }
}
