package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.respond.core.Project

/* One row of the manuscript list: the title, an optional progress line, the
   selected-row highlight, a click to select and a long press that opens the
   per-row menu, followed by a divider. */
class ManuscriptItem(
    private val items: List<Project>,
    private val model: RespondModel,
    private val c: RespondColors,
    private val menuFor: MutableState<String?>,
    private val deleting: MutableState<Project?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val p = items[i]
        // Selection is matched by id, not by object identity.
        val sel = p.id == model.selection
        // The Box wraps the row so the DropdownMenu anchors to this row rather than to the list.
        Box {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(if (sel) c.soft else c.surface) // highlight the selected row
                    .combinedClickable(
                        onLongClick = remember(p) { { menuFor.value = p.id } },
                        onClick = remember(model, p) { { model.select(p.id) } },
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Title, with the live progress line below it while running.
                Text(
                    p.title,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium).ofContent(),
                    color = c.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // With no entry for this id, the row shows only the title.
                val prog = model.progress[p.id]
                if (prog != null) {
                    Text(
                        prog,
                        style = MaterialTheme.typography.bodySmall,
                        color = c.ink2,
                    )
                }
            }
            // One shared menuFor holds a single row id, so at most one row's menu is open at a
            // time. A long press sets it to this row, and dismissing resets it to null, which
            // closes every menu.
            DropdownMenu(
                expanded = menuFor.value == p.id,
                onDismissRequest = remember { { menuFor.value = null } },
            ) {
                ManuscriptMenuContent(p, c, menuFor, deleting)
            }
        }
        // The divider sits outside the Box, so it follows every row, the last included.
        HorizontalDivider(color = c.line)
    }
}

/* The row menu: its delete entry closes the menu and asks for the confirm; nothing is removed
   until the confirm dialog is accepted. */
@Composable
fun ManuscriptMenuContent(
    project: Project,
    c: RespondColors,
    menuFor: MutableState<String?>,
    deleting: MutableState<Project?>,
) {
    DropdownMenuItem(
        text = { Text(t("delete"), color = c.danger) },
        onClick = { menuFor.value = null; deleting.value = project },
    )
}
