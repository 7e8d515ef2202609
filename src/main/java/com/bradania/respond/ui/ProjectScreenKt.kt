package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView

// One point of the project screen: its label, place, status menu, overflow menu,
// paragraph text and note.
@Composable
private fun PointCard(p: RespondView.Point, model: ProjectModel) {
    val c = LocalColors.current
    // Whether this card's overflow menu is open. It is remembered per card and closed on dismiss
    // or after either action runs.
    var menu by remember { mutableStateOf(false) }
    Column(
        Modifier.padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                p.label,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                color = c.ink,
                modifier = Modifier
                    .background(c.soft, RoundedCornerShape(50))
                    .border(1.dp, c.line, RoundedCornerShape(50))
                    .padding(horizontal = 7.dp, vertical = 3.dp),
            )
            // The weighted box takes up the free width even when the place is empty, so the status
            // menu and overflow button always stay at the right edge.
            Box(Modifier.weight(1f)) {
                if (p.place.isNotEmpty()) {
                    Text(
                        p.place,
                        style = MaterialTheme.typography.labelMedium,
                        color = c.ink2,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            StatusMenu(p.status) { model.changeStatus(p, it) }
            Box {
                // The label is read during composition and then captured by the semantics block
                // below.
                val more = t("more")
                IconButton(
                    onClick = { menu = true },
                    modifier = Modifier
                        .size(36.dp)
                        .semantics { contentDescription = more },
                ) {
                    // The icon has no description of its own because the surrounding button
                    // already carries the "more" label.
                    Icon(RespondIcons.More, null, tint = c.ink2)
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Merging is offered only when the point reports it as mergeable. Splitting is
                    // always listed.
                    if (p.mergeable) {
                        DropdownMenuItem(
                            text = { Text(t("mergeLines")) },
                            onClick = { model.mergeLines(p); menu = false },
                            leadingIcon = { Icon(RespondIcons.MergeLines, null) },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text(t("splitAsk")) },
                        onClick = { model.splitQuestions(p); menu = false },
                        leadingIcon = { Icon(RespondIcons.Split, null) },
                    )
                }
            }
        }
        // The second argument is true only for the statuses "done" and "no-change". Any other
        // status string, including an unknown one, passes false.
        Paragraphs(p.text, p.status == "done" || p.status == "no-change")
        NoteField(p.note) { model.setNote(p, it) }
    }
}
