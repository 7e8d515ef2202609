package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

@Composable
fun ProjectScreen(model: RespondModel, project: ProjectModel, showBack: Boolean) {
    val colors = LocalColors.current
    val pasteOpen = remember { mutableStateOf(false) }
    val renameOpen = remember { mutableStateOf(false) }
    val deleteOpen = remember { mutableStateOf(false) }
    val clearOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val view = project.view

    // In the letter scene the page opens at the letter card, in the table scene at the
    // bottom. The scroll waits until the page has a scroll range and has settled a moment.
    // Without a view the page stays at the top.
    val scroll = rememberScrollState()
    val scene = model.platform.launch.scene
    val letterTop = remember { mutableStateOf(0f) }
    // Keyed on whether a view exists, not on the view itself, so later view changes don't scroll
    // the page again; it runs once when a view first appears or the scene changes.
    LaunchedEffect(view != null, scene) {
        if (view == null || (scene != "letter" && scene != "table")) return@LaunchedEffect
        // Suspends until content is taller than the viewport. If the page fits on screen, maxValue
        // stays 0 and the effect never scrolls.
        snapshotFlow { scroll.maxValue }.first { it > 0 }
        delay(300)
        // letterTop is in pixels, the same unit as the scroll state, and toInt drops the fraction.
        // By the time maxValue is above 0 the card has been placed, so the 0f default normally
        // doesn't apply here.
        if (scene == "letter") scroll.scrollTo(letterTop.value.toInt())
        else scroll.scrollTo(scroll.maxValue)
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.ground)) {
        TopBar(
            title = project.project.title,
            showBack = true,
            navigationIcon = {
                if (showBack) {
                    // The label is read here because the semantics block is not composable and
                    // can't call t.
                    val backLabel = t("manuscripts")
                    IconButton(
                        onClick = { model.select(null) },
                        modifier = Modifier.semantics { contentDescription = backLabel },
                    ) {
                        // The description is null because the button's semantics already carries
                        // the label, so it isn't announced twice.
                        Icon(RespondIcons.Back, contentDescription = null, tint = colors.accent)
                    }
                } else {
                    Spacer(Modifier.width(8.dp))
                }
            },
            actions = {
                Box {
                    val moreLabel = t("more")
                    IconButton(
                        onClick = { menuOpen.value = true },
                        modifier = Modifier.testTag("ui.project.more").semantics { contentDescription = moreLabel },
                    ) {
                        Icon(RespondIcons.More, contentDescription = null, tint = colors.accent)
                    }
                    // Placed inside the same Box as the button so the menu anchors to it.
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        moreMenuContent(project, view, menuOpen, renameOpen, pasteOpen, colors, deleteOpen)
                    }
                }
            },
        )
        // Only the scroll content is skipped. The top bar stays visible, and the dialogs below are
        // still composed.
        if (view == null) return@Column
        Box(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Caps the content at 780dp. On wider screens TopCenter centers it horizontally.
            Column(
                modifier = Modifier
                    .widthIn(max = 780.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (project.project.sample) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(RespondIcons.Sparkles, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.ink2)
                        Text(text = t("sampleNote"), color = colors.ink2, style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (project.project.comments != null || project.documentMessage != null) {
                    DocumentCard(project, view)
                }
                // Records the card's y offset each time it is placed, so the scene scroll targets
                // its latest position.
                Box(modifier = Modifier.onPlaced { letterTop.value = it.positionInParent().y }) {
                    LetterCard(
                        project,
                        view,
                        onPaste = { pasteOpen.value = true },
                        // clearing goes through a confirm dialog first.
                        onClear = { clearOpen.value = true },
                    )
                }
                // Marks are revealed only in the table scene, which opens scrolled to the bottom
                // where this card sits.
                if (view.rows > 0) TableCard(project, revealMarks = scene == "table")
            }
        }
    }

    // Dialogs sit outside the Column so they show whether or not a view exists.
    if (pasteOpen.value) {
        // without a letter this is "set the first letter", with one it's "the next letter starts".
        PasteLetterDialog(
            text = if (view?.letter == null) t("newFromLetter") else t("letterNextRound"),
            onDismiss = { pasteOpen.value = false },
            onConfirm = { letter -> pasteLetter(project, pasteOpen, letter) },
        )
    }
    if (renameOpen.value) {
        RenameDialog(title = project.project.title, onDismiss = { renameOpen.value = false }) { renameProject(project, renameOpen, it) }
    }
    if (deleteOpen.value) {
        ConfirmDialog(
            title = t("deleteConfirm"),
            confirmText = t("delete"),
            onDismiss = { deleteOpen.value = false },
            onConfirm = { confirmDelete(model, project, deleteOpen) },
        )
    }
    if (clearOpen.value) {
        ConfirmDialog(
            title = t("clearLetterConfirm"),
            confirmText = t("clearLetter"),
            onDismiss = { clearOpen.value = false },
            onConfirm = { clearLetter(project, clearOpen) },
        )
    }
}

// Content of the project's more menu.
@Composable
private fun moreMenuContent(
    project: ProjectModel,
    view: RespondView?,
    menuOpen: MutableState<Boolean>,
    renameOpen: MutableState<Boolean>,
    pasteOpen: MutableState<Boolean>,
    colors: RespondColors,
    deleteOpen: MutableState<Boolean>,
) {
    // The header is capped at 260dp and two lines so a long title can't widen the menu.
    Text(
        text = project.project.title,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.widthIn(max = 260.dp).padding(horizontal = 12.dp, vertical = 8.dp),
    )
    // Replacing is offered only when a letter exists. Otherwise the letter card's paste action
    // sets the first one.
    if (view?.letter != null) {
        // Each item closes the menu before opening its dialog, so the two are never shown
        // together.
        DropdownMenuItem(
            text = { Text(t("replaceLetter")) },
            leadingIcon = { Icon(RespondIcons.Mic, contentDescription = null, tint = colors.ink) },
            onClick = {
                menuOpen.value = false
                pasteOpen.value = true
            },
        )
    }
    DropdownMenuItem(
        text = { Text(t("rename")) },
        leadingIcon = { Icon(RespondIcons.Edit, contentDescription = null, tint = colors.ink) },
        onClick = {
            menuOpen.value = false
            renameOpen.value = true
        },
    )
    DropdownMenuItem(
        text = { Text(t("delete"), color = colors.markMiss) },
        leadingIcon = { Icon(RespondIcons.Trash, contentDescription = null, tint = colors.markMiss) },
        onClick = {
            menuOpen.value = false
            deleteOpen.value = true
        },
    )
}
