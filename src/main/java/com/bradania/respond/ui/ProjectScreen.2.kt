package com.bradania.respond.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.respond.core.RespondView

// Entries of the project overflow menu; each entry closes the menu before acting.
@Composable
private fun ColumnScope.projectScreenMenuItems(
    model: ProjectModel, view: RespondView?,
    menuOpen: MutableState<Boolean>,
    showRenameDialog: MutableState<Boolean>,
    showPasteDialog: MutableState<Boolean>,
    colors: RespondColors,
    showDeleteDialog: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text(t("rename")) },
        onClick = { menuOpen.value = false; showRenameDialog.value = true },
        leadingIcon = { Icon(RespondIcons.rename, null) },
    )
    // Unlike the other entries, this calls the model directly instead of setting a dialog flag.
    DropdownMenuItem(
        text = { Text(t("open_document")) },
        onClick = {
            menuOpen.value = false
            model.openDocument()
        },
        leadingIcon = { Icon(RespondIcons.arrowUpRight, null) },
    )
    // Paste is offered only when the view and its letter are both non-null, the same check
    // DocumentCard uses to choose the preview.
    if (view?.letter != null) {
        DropdownMenuItem(
            text = { Text(t("paste")) },
            onClick = { menuOpen.value = false; showPasteDialog.value = true },
            leadingIcon = { Icon(RespondIcons.paste, null) },
        )
    }
    HorizontalDivider()
    // Delete only sets showDeleteDialog; nothing is removed from this menu.
    DropdownMenuItem(
        text = { Text(t("delete"), color = colors.danger) },
        onClick = { menuOpen.value = false; showDeleteDialog.value = true },
        leadingIcon = { Icon(RespondIcons.trash, null, tint = colors.danger) },
    )
}

@Composable
private fun DocumentCard(model: ProjectModel, view: RespondView?) {
    val colors = LocalColors.current
    Card {
        // A null view and a view with a null letter both show the placeholder, so DocumentPreview
        // is only called when a letter is present.
        if (view?.letter != null) {
            DocumentPreview(model, view)
        } else {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text(t("no_document"), fontWeight = FontWeight.Medium)
                Text(t("no_document_desc"), color = colors.restMuted, fontSize = 14.sp)
            }
        }
    }
}
