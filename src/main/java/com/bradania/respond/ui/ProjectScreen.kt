/*
 * Draws one project: a top bar with an optional back button and an overflow menu, then, when the
 * project has a view, a centred scrolling column with a sample note, the document's comments, the
 * letter with its rounds, sections and points, and a copy-table card. ProjectScreen owns the
 * open/closed flags for the menu and the four dialogs as remembered MutableStates. Menu entries
 * and card callbacks set a flag to true, and the dialogs drawn after the column read it. Each
 * dialog action clears its flag before calling the model. Points and comments are edited through
 * ProjectModel by id, and the launch scene sets both the first scroll position and whether the
 * table card starts in its copied state.
 */
package com.bradania.respond.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondCore
import com.bradania.respond.core.RespondView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun ProjectScreen(model: RespondModel, project: ProjectModel, showBack: Boolean) {
    // Colours come from the LocalColors composition local, so a provider must sit above this
    // screen; every card below reads the same local.
    val colors = LocalColors.current
    // These flags use remember, not rememberSaveable, so they hold across recompositions but go
    // back to false when the screen leaves composition.
    val pasteOpen = remember { mutableStateOf(false) }
    val renameOpen = remember { mutableStateOf(false) }
    val deleteOpen = remember { mutableStateOf(false) }
    val clearOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    // A null view leaves only the top bar and any open dialog on screen.
    val view = project.view

    // In the letter scene the page opens at the letter card, in the table scene at the
    // bottom. The scroll waits until the page has a scroll range and has settled a moment.
    // Without a view the page stays at the top.
    val scroll = rememberScrollState()
    // Only the scene values "letter" and "table" change anything here; any other value gives no
    // automatic scroll and a table card that starts uncopied.
    val scene = model.platform.launch.scene
    // Y offset of the letter card in pixels, written by onPlaced on every placement and read once
    // by the scroll effect below.
    val letterTop = remember { mutableStateOf(0f) }
    // The keys are the null test and the scene, not the view itself, so swapping one non-null view
    // for another does not scroll again; only going from no view to a view, or a new scene,
    // restarts the effect.
    LaunchedEffect(view != null, scene) {
        if (view == null || (scene != "letter" && scene != "table")) return@LaunchedEffect
        // maxValue stays 0 while the content fits the viewport, so on a page too short to scroll
        // the effect suspends here and no scroll happens.
        snapshotFlow { scroll.maxValue }.first { it > 0 }
        // letterTop and maxValue are read after this pause, so they take values from any layout
        // passes that ran during it.
        delay(300)
        // scrollTo clamps to 0..maxValue, and toInt drops the fraction, so a letter card placed at
        // 412.7 px scrolls the page to 412.
        if (scene == "letter") scroll.scrollTo(letterTop.value.toInt())
        else scroll.scrollTo(scroll.maxValue)
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.ground)) {
        // The title comes from the stored project record, not from the view, so it shows even
        // while the view is null.
        TopBar(
            title = project.project.title,
            leading = {
                if (showBack) {
                    // The label is read here, outside the semantics block, and the block then
                    // captures the finished string.
                    val backLabel = t("manuscripts")
                    IconButton(
                        onClick = { model.select(null) },
                        modifier = Modifier.semantics { contentDescription = backLabel },
                    ) {
                        // The icon has no description of its own because the button's semantics
                        // already carry the label, so a screen reader announces it once.
                        Icon(RespondIcons.Back, contentDescription = null, tint = colors.accent)
                    }
                } else {
                    // Without a back button, this spacer keeps the title from touching the leading
                    // edge.
                    Spacer(Modifier.width(8.dp))
                }
            },
            trailing = {
                Box {
                    val moreLabel = t("more")
                    IconButton(
                        onClick = { menuOpen.value = true },
                        modifier = Modifier.testTag("ui.project.more").semantics { contentDescription = moreLabel },
                    ) {
                        Icon(RespondIcons.More, contentDescription = null, tint = colors.accent)
                    }
                    // The menu sits in the same Box as the button, so it opens anchored to the
                    // more button.
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        // The screen's own flags are handed over, so picking an entry both closes
                        // this menu and opens the matching dialog in ProjectScreen.
                        projectScreenMenuItems(project, view, menuOpen, renameOpen, pasteOpen, colors, deleteOpen)
                    }
                }
            },
        )
        // Returning from the Column skips the body, but the dialog blocks below are outside the
        // Column and still run.
        if (view == null) return@Column
        // This scroll state is the one the launch effect above moves.
        Box(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn(max = 780.dp) before fillMaxWidth makes the column fill the width up to 780
            // dp, and the TopCenter alignment centres it on wider screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 780.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The sample note appears only for projects marked as samples.
                if (project.project.sample) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(RespondIcons.Sparkles, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.ink2)
                        Text(text = t("sampleNote"), color = colors.ink2, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The document card shows when the project has comments or a document message, so
                // a message can appear even before any comments are read.
                if (project.project.comments != null || project.documentMessage != null) {
                    DocumentCard(project, view)
                }
                // Wrapping the letter card in a Box lets its offset be measured without changing
                // LetterCard itself.
                Box(modifier = Modifier.onPlaced { letterTop.value = it.positionInParent().y }) {
                    LetterCard(
                        project,
                        view,
                        onPaste = { pasteOpen.value = true },
                        // clearing goes through a confirm dialog first.
                        onClear = { clearOpen.value = true },
                    )
                }
                // The table card needs at least one row in the view; in the table scene it starts
                // in its copied state.
                if (view.rows > 0) TableCard(project, initiallyCopied = scene == "table")
            }
        }
    }

    // The dialogs are drawn after the Column and depend only on their flags, so they can open even
    // when the view is null.
    if (pasteOpen.value) {
        // without a letter this is "set the first letter", with one it's "the next letter starts".
        PasteLetterDialog(
            text = if (view?.letter == null) t("newFromLetter") else t("letterNextRound"),
            onDismiss = { pasteOpen.value = false },
            onConfirm = { letter -> pasteLetter(project, pasteOpen, letter) },
        )
    }
    if (renameOpen.value) {
        // The trailing lambda gets the new title from the dialog.
        RenameDialog(title = project.project.title, onDismiss = { renameOpen.value = false }) { renameProject(project, renameOpen, it) }
    }
    if (deleteOpen.value) {
        // The delete and clear confirmations share ConfirmDialog and differ only in their texts
        // and their action.
        ConfirmDialog(
            text = t("deleteConfirm"),
            action = t("delete"),
            onDismiss = { deleteOpen.value = false },
            onConfirm = { confirmDelete(model, project, deleteOpen) },
        )
    }
    if (clearOpen.value) {
        ConfirmDialog(
            text = t("clearLetterConfirm"),
            action = t("clearLetter"),
            onDismiss = { clearOpen.value = false },
            onConfirm = { clearLetter(project, clearOpen) },
        )
    }
}

// Each dialog action closes its dialog first, then acts on the project.
private fun pasteLetter(project: ProjectModel, open: MutableState<Boolean>, letter: String) {
    open.value = false
    // The dialog is already closed by this point; paste runs in the same click handler.
    project.paste(letter)
}

private fun renameProject(project: ProjectModel, open: MutableState<Boolean>, title: String) {
    open.value = false
    project.rename(title)
}

private fun confirmDelete(model: RespondModel, project: ProjectModel, open: MutableState<Boolean>) {
    open.value = false
    // Deleting goes through RespondModel by project id, not through ProjectModel, because it
    // removes the project from the whole list.
    model.delete(project.project.id)
}

private fun clearLetter(project: ProjectModel, open: MutableState<Boolean>) {
    open.value = false
    project.clearLetters()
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
    Text(
        text = project.project.title,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.widthIn(max = 260.dp).padding(horizontal = 12.dp, vertical = 8.dp),
    )
    if (view?.letter != null) {
        DropdownMenuItem(
            text = { Text(t("replaceLetter")) },
            leadingIcon = { Icon(RespondIcons.Clipboard, contentDescription = null, tint = colors.ink) },
            onClick = {
                menuOpen.value = false
                pasteOpen.value = true
            },
        )
    }
    DropdownMenuItem(
        text = { Text(t("rename")) },
        leadingIcon = { Icon(RespondIcons.Pencil, contentDescription = null, tint = colors.ink) },
        onClick = {
            menuOpen.value = false
            renameOpen.value = true
        },
    )
    DropdownMenuItem(
        text = { Text(t("delete"), color = colors.danger) },
        leadingIcon = { Icon(RespondIcons.Trash, contentDescription = null, tint = colors.danger) },
        onClick = {
            menuOpen.value = false
            deleteOpen.value = true
        },
    )
}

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
    // Rename is always offered; the paste entry below depends on the letter.
    DropdownMenuItem(
        text = { Text(t("rename")) },
        onClick = { menuOpen.value = false; showRenameDialog.value = true },
        leadingIcon = { Icon(RespondIcons.Pencil, null) },
    )
    // Opening the document is always offered and calls openDocument directly, with no dialog in
    // between.
    DropdownMenuItem(
        text = { Text(t("open_document")) },
        onClick = {
            menuOpen.value = false
            model.openDocument()
        },
        leadingIcon = { Icon(RespondIcons.External, null) },
    )
    // This entry appears only once a letter exists; before that, the letter card's own paste
    // button opens the same dialog.
    if (view?.letter != null) {
        DropdownMenuItem(
            text = { Text(t("paste")) },
            onClick = { menuOpen.value = false; showPasteDialog.value = true },
            leadingIcon = { Icon(RespondIcons.Clipboard, null) },
        )
    }
    // The divider sets the destructive delete entry apart from the others.
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text(t("delete"), color = colors.danger) },
        onClick = { menuOpen.value = false; showDeleteDialog.value = true },
        leadingIcon = { Icon(RespondIcons.Trash, null, tint = colors.danger) },
    )
}

@Composable
private fun DocumentCard(model: ProjectModel, view: RespondView) {
    // c is the same LocalColors palette that ProjectScreen reads.
    val c = LocalColors.current
    Card {
        // The heading uses the document's own name when there is one, and fromContent is true only
        // in that case; otherwise it shows the translated default title.
        CardHeading(
            text = model.project.documentName ?: t("documentTitle"),
            trailing = view.comments?.progress,
            fromContent = model.project.documentName != null,
        )
        // The model's document message shows above the comments whenever it is non-null.
        model.documentMessage?.let { message ->
            Text(message, color = c.ink2, style = MaterialTheme.typography.bodySmall)
        }
        // A null comments block shows no list and no empty note; a block with no groups shows the
        // empty note.
        view.comments?.let { comments ->
            if (comments.groups.isEmpty()) {
                Text(
                    t("commentsEmpty"),
                    color = c.ink2,
                )
            }
            // One column per group: the author first, then that author's comments.
            comments.groups.forEach { group ->
                Column {
                    Text(
                        group.author.ifEmpty { "—" },
                        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                        color = c.ink2,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold).ofContent(),
                    )
                    group.comments.forEach { comment ->
                        // Keyed by id so each card keeps its state when the list changes.
                        key(comment.id) {
                            // The divider comes before each comment, so the first comment of a
                            // group is also set off from its author line.
                            HorizontalDivider(color = c.line)
                            CommentCard(comment, model)
                        }
                    }
                }
            }
        }
        // The privacy note takes all the width the reread button leaves over.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                t("documentPrivacy"),
                modifier = Modifier.weight(1f),
                color = c.ink2,
                style = MaterialTheme.typography.labelSmall,
            )
            // Only whether a document location exists matters here; the lambda never uses the
            // value itself.
            model.project.documentLocation?.let {
                Spacer(Modifier.width(8.dp))
                // The label is read outside the semantics block so the block captures a plain
                // string.
                val rereadLabel = t("documentReread")
                QuietButton(
                    onClick = { model.reread() },
                    modifier = Modifier.semantics { contentDescription = rereadLabel },
                ) { Text(t("documentReread")) }
            }
        }
    }
}

// Draws one comment: its anchor, its text, its replies, the status menu and the note field.
@Composable
private fun CommentCard(comment: RespondView.Comment, model: ProjectModel) {
    // pal is the same LocalColors palette the other cards read.
    val pal = LocalColors.current
    Column(
        modifier = Modifier.padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // quoted anchor: a thin accent rule alongside ink2 text. Three lines at most.
        if (comment.anchor.isNotEmpty()) {
            // IntrinsicSize.Min gives the row a definite height, which lets the 3 dp rule's
            // fillMaxHeight match the height of the anchor text.
            Row(Modifier.height(IntrinsicSize.Min)) {
                Box(
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(pal.mark)
                )
                Text(
                    comment.anchor,
                    style = MaterialTheme.typography.bodySmall.ofContent(),
                    color = pal.ink2,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                )
            }
        }

        // main body, dimmed once the comment is done or needs no change
        Paragraphs(comment.text, quiet = comment.status == "done" || comment.status == "no-change")

        // replies: bold author, indented
        for (reply in comment.replies) {
            // A reply reads as the bold author, two spaces, then the text; an empty author with
            // the text "ok" gives "—  ok".
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append(reply.author.ifEmpty { "—" })
                    }
                    append("  ")
                    append(reply.text)
                },
                style = MaterialTheme.typography.bodySmall.ofContent(),
                color = pal.ink2,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp),
            )
        }

        // one quiet line under the text: status menu and the resolved seal
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The new status is stored by the comment's id, not by its position in the group.
            StatusMenu(comment.status) { model.setCommentStatus(comment.id, it) }
            // The seal shows only for comments that come in already resolved in the document.
            if (comment.resolved) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(RespondIcons.Seal, null, Modifier.size(14.dp), pal.ink2)
                    Text(t("resolvedInWord"), style = MaterialTheme.typography.labelSmall, color = pal.ink2)
                }
            }
        }

        // note field
        NoteField(comment.note) { model.setCommentNote(comment.id, it) }
    }
}

@Composable
private fun LetterCard(
    model: ProjectModel,
    view: RespondView,
    onPaste: () -> Unit,
    onClear: () -> Unit,
) {
    val colors = LocalColors.current
    Card {
        // The heading's progress is null when there is no letter.
        CardHeading(t("letterTitle"), view.letter?.progress)
        val letter = view.letter
        if (letter != null) {
            // The split message shows only while justSplit is non-null.
            model.justSplit?.let {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(RespondIcons.CheckCircle, null, Modifier.size(16.dp), tint = colors.ink2)
                    Text(it, color = colors.ink2, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Keying by round number keeps each round's Disclosure open state tied to that round
            // when rounds are added.
            letter.rounds.forEach { round ->
                key(round.round) {
                    val title = round.title
                    // A round with a title goes inside a strong Disclosure that starts open when
                    // round.latest is true; Disclosure keeps that first value, so a round that
                    // later stops being latest stays open until it is tapped.
                    if (title != null) {
                        Disclosure(title, round.latest, true) { RoundContent(round, model) }
                    } else {
                        // A round without a title is drawn inline with no header.
                        RoundContent(round, model)
                    }
                }
            }
            // SpaceBetween puts paste on the start side and clear on the end side, and on a narrow
            // screen the row wraps.
            FlowRow(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // With a letter present, the paste dialog opened here shows the next-round text.
                QuietButton(onClick = onPaste) { Text(t("pasteAnotherRound")) }
                // This only opens the confirm dialog; the letter is cleared in clearLetter.
                TextButton(onClick = onClear) {
                    Text(
                        t("clearLetter"),
                        color = colors.danger,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        } else {
            // With no letter yet, the card offers a single primary paste button between the
            // placeholder and the privacy note.
            Text(t("letterPlaceholder"), color = colors.ink2, style = MaterialTheme.typography.bodyMedium)
            PrimaryButton(onClick = onPaste, modifier = Modifier.testTag("ui.letter.paste")) { Text(t("pasteLetter")) }
            Text(t("letterPrivacy"), color = colors.ink2, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * One round's document: its intro lines inside a closed disclosure, then each section with
 * its title and its points, each point under a divider.
 */
@Composable
private fun RoundContent(round: RespondView.Round, model: ProjectModel) {
    // c is the LocalColors palette again.
    val c = LocalColors.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (round.intro.isNotEmpty()) {
            // The intro lines sit above the sections.
            Disclosure(t("sectionLetter"), initiallyOpen = false, strong = false) {
                // Only the intro lines are selectable here; point text is made selectable by
                // Paragraphs.
                SelectionContainer {
                    Column(
                        Modifier.padding(top = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (line in round.intro)
                            Text(
                                line,
                                Modifier.fillMaxWidth(),
                                color = c.ink2,
                                style = MaterialTheme.typography.bodyMedium.ofContent(),
                            )
                    }
                }
            }
        }
        // Each section shows its title, then its points.
        for (section in round.sections) {
            Column {
                Text(
                    section.title,
                    Modifier.padding(top = 6.dp, bottom = 2.dp),
                    color = c.ink2,
                    style =
                        MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                )
                for (point in section.points) {
                    // Keying by point id keeps each PointCard's menu flag and note text with the
                    // right point when points are merged or split.
                    key(point.id) {
                        HorizontalDivider(color = c.line)
                        PointCard(point, model)
                    }
                }
            }
        }
    }
}

/**
 * Reading .value while composing subscribes the caller, so the dropdown recomposes when the flag
 * changes.
 */
private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Points are changed by id, so the call does not depend on where the point sits in its section.
 */
private fun onStatusChange(model: ProjectModel, point: RespondView.Point, status: String) {
    model.setStatus(point.id, status)
}

/**
 * The menu closes before the merge, so the card it belongs to may already be gone when the model
 * changes.
 */
private fun onMerge(model: ProjectModel, point: RespondView.Point, open: MutableState<Boolean>) {
    setMenuOpen(open, false)
    model.merge(point.id)
}

/**
 * Split follows the same order as merge: close the menu first, then call the model.
 */
private fun onSplit(model: ProjectModel, point: RespondView.Point, open: MutableState<Boolean>) {
    setMenuOpen(open, false)
    model.split(point.id)
}

/**
 * The note goes to the model under the point's id on every keystroke.
 */
private fun onNoteChange(model: ProjectModel, point: RespondView.Point, note: String) {
    model.setNote(point.id, note)
}

/** Selectable text, split into paragraphs at blank lines; quiet text uses the softer ink. */
@Composable
private fun Paragraphs(text: String, quiet: Boolean) {
    // c is the palette that supplies the ink and ink2 colours.
    val c = LocalColors.current
    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only an exact blank line splits: "a\n\nb" gives "a" and "b", a single "\n" stays
            // inside one paragraph, "a\n\n\nb" gives "a" and "\nb", and empty text gives one empty
            // Text.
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

@Composable
private fun NoteField(note: String, commit: (String) -> Unit) {
    // local copy of the note; every edit is also passed on to commit
    val c = LocalColors.current
    // Keyed on note, so a note changed by the caller (a merge) replaces the field's copy; typing
    // doesn't change note, since note edits don't redraw the view.
    var text by remember(note) { mutableStateOf(note) }
    // Every keystroke updates the local copy and calls commit at once, with no batching.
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
                // inner is the actual editable text and must be drawn once inside the decoration.
                inner()
            }
        })
}

// Collapsible section: a tappable header row with a title and a chevron,
// followed by content that expands and collapses.
@Composable
private fun Disclosure(
    title: String,
    initiallyOpen: Boolean,
    strong: Boolean,
    content: @Composable () -> Unit,
) {
    // c supplies the title and chevron colours.
    val c = LocalColors.current
    // Not keyed on initiallyOpen, so a later change to that argument has no effect once the
    // section has been shown.
    var open by remember { mutableStateOf(initiallyOpen) }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = !open }
                .padding(horizontal = 0.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // strong picks the semibold ink title for round headers; otherwise it uses the quieter
            // body style of the intro header.
            Text(
                title, color = if (strong) c.ink else c.ink2,
                style = if (strong) MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
                else MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // The chevron points down when open and right when closed, as the only open/closed
            // cue.
            Icon(
                if (open) RespondIcons.ChevronDown else RespondIcons.ChevronRight,
                contentDescription = null,
                tint = c.accent,
                modifier = Modifier.size(16.dp),
            )
        }
        // AnimatedVisibility animates the content in and out instead of cutting it.
        AnimatedVisibility(visible = open) { content() }
    }
}

// One point of the project screen: its label, place, status menu, overflow menu,
// paragraph text and note.
@Composable
private fun PointCard(p: RespondView.Point, model: ProjectModel) {
    // c supplies the label, place and menu colours.
    val c = LocalColors.current
    // Each point card has its own overflow-menu flag.
    val menu = remember { mutableStateOf(false) }
    Column(
        Modifier.padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // RoundedCornerShape(50) means 50 percent corners, so the label is a pill with fully
            // round ends.
            Text(
                p.label,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                color = c.ink,
                modifier = Modifier
                    .background(c.soft, RoundedCornerShape(50))
                    .border(1.dp, c.line, RoundedCornerShape(50))
                    .padding(horizontal = 7.dp, vertical = 3.dp),
            )
            // The weighted Box takes the free width even when place is empty, which keeps the
            // status chip and the more button at the end.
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
            // The status chip goes through onStatusChange, which stores the new status under the
            // point's id.
            StatusMenu(p.status) { onStatusChange(model, p, it) }
            Box {
                val more = t("more")
                IconButton(
                    onClick = { setMenuOpen(menu, true) },
                    modifier = Modifier
                        .size(36.dp)
                        .semantics { contentDescription = more },
                ) {
                    Icon(RespondIcons.More, null, tint = c.ink2)
                }
                DropdownMenu(expanded = isMenuOpen(menu), onDismissRequest = { setMenuOpen(menu, false) }) {
                    // Merge is offered only for points marked mergeable; split is always offered.
                    if (p.mergeable) {
                        DropdownMenuItem(
                            text = { Text(t("mergeLines")) },
                            onClick = { onMerge(model, p, menu) },
                            leadingIcon = { Icon(RespondIcons.MergeUp, null) },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text(t("splitAsk")) },
                        onClick = { onSplit(model, p, menu) },
                        leadingIcon = { Icon(RespondIcons.Scissors, null) },
                    )
                }
            }
        }
        // The text is dimmed for the same two statuses as a comment's text.
        Paragraphs(p.text, p.status == "done" || p.status == "no-change")
        // The note field commits through onNoteChange, which saves under the point's id.
        NoteField(p.note) { onNoteChange(model, p, it) }
    }
}

// Status chip that opens a dropdown listing every status.
@Composable
private fun StatusMenu(current: String, onChange: (String) -> Unit) {
    // Status names and the list of statuses come from the core composition local.
    val c = LocalColors.current; val core = LocalCore.current
    // The open flag is local to each chip, so every chip opens its own menu.
    var open by remember { mutableStateOf(false) }
    val tint = c.status(current)
    // The spoken label joins the two strings, so a label "Status" and a name "Done" give "Status:
    // Done".
    val statusText = t("status") + ": " + core.statusName(current)
    Box(contentAlignment = Alignment.TopStart) {
        // The chip takes the status tint at 10 percent alpha for the fill and 45 percent for the
        // border, and its height is at least 32 dp.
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
            // The icon shows the chip's current status in its tint.
            Icon(RespondIcons.status(current), null, Modifier.size(16.dp), tint = tint)
            Text(core.statusName(current), style = MaterialTheme.typography.bodyMedium, color = c.ink)
            // The small up-down icon marks the chip as a picker.
            Icon(RespondIcons.UpDown, null, Modifier.size(12.dp), tint = c.ink2)
        }
        // The status list opens from the chip's Box, anchored at its top start.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Entries follow the order of core.statuses; only the current one gets a check mark.
            core.statuses.forEach { statusId ->
                DropdownMenuItem(
                    text = { Text(core.statusName(statusId)) },
                    onClick = { onChange(statusId); open = false },
                    leadingIcon = { Icon(RespondIcons.status(statusId), null, Modifier.size(18.dp), tint = c.status(statusId)) },
                    trailingIcon = if (statusId == current) {
                        { Icon(RespondIcons.Check, null, Modifier.size(16.dp)) }
                    } else { null }
                )
            }
        }
    }
}

@Composable
private fun TableCard(model: ProjectModel, initiallyCopied: Boolean) = Card {
    val c = LocalColors.current
    // The scope belongs to this card, so the launched reset is cancelled if the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The initial value is used only the first time the card is composed; a later change of scene
    // does not reset it.
    val copied = remember { mutableStateOf(initiallyCopied) }
    Text(t("copyTableHint"), color = c.ink2, style = MaterialTheme.typography.bodyMedium)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        QuietButton(
            {
                // The table is copied before the copied label shows.
                model.copyTable()
                copied.value = true
                scope.launch {
                    // resetCopied runs in its own coroutine, so the click handler returns at once.
                    resetCopied(copied)
                }
            },
            Modifier.testTag("ui.table.copy"),
        ) {
            Text(t("copyTable"))
        }
        // The copied label fades in and out with the flag rather than appearing abruptly.
        AnimatedVisibility(copied.value) {
            Text(t("copiedTable"), color = c.ink2, style = MaterialTheme.typography.bodySmall)
        }
    }
}
