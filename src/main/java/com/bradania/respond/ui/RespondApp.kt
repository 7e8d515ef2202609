/*
 * Draws the app's screens from the state held in RespondModel. Composables read fields such as
 * open, showsSettings, pastingNew and pasteDraft, and their click handlers write back to the
 * model, so every screen change happens through the model and then recomposition. RespondApp wraps
 * everything in the theme and the platform local before AppContent runs. AppContent either shows
 * the blocking update screen or picks a one-pane or two-pane layout from the available width, then
 * draws the settings and paste dialogs on top. The list, empty state, top bar and dialogs below
 * are the pieces those layouts are built from.
 */
package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.common.ui.AppUpdateBlock
import com.bradania.common.ui.AppUpdateNotice
import com.bradania.respond.core.Project

// Compact until there is room for two columns.
private val TWO_COLUMNS = 720.dp

/** The root composable: theme and screen selection. */
@Composable
fun RespondApp(
    model: RespondModel,
    dark: Boolean = isSystemInDarkTheme(),
    backHandler: @Composable (enabled: Boolean, onBack: () -> Unit) -> Unit = { _, _ -> },
) {
    val core = model.core
    RespondTheme(core, dark) {
        // The platform is provided inside the theme, so AppContent and everything under it can
        // read both the theme and LocalPlatform.
        CompositionLocalProvider(LocalPlatform provides model.platform) {
            AppContent(model, backHandler)
        }
    }
}

@Composable
private fun AppContent(
    model: RespondModel,
    backHandler: @Composable (enabled: Boolean, onBack: () -> Unit) -> Unit,
) {
    val c = LocalColors.current
    val updates = model.updates

    // Gate the whole app while a required update blocks it.
    if (updates.blocks) {
        // The early return skips the layouts, both dialogs and AppUpdateNotice, so nothing else
        // shows while the block is up.
        AppUpdateBlock(updates, model.updateTexts) {
            Icon(RespondIcons.Download, null, Modifier.size(44.dp), c.ink2)
        }
        return
    }

    BoxWithConstraints(
        Modifier.fillMaxSize().background(c.ground)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The comparison includes the threshold: 719dp gives the single-column layout, and exactly
        // 720dp gives two columns.
        val wide = maxWidth >= TWO_COLUMNS
        // The open project is read once, so the back handler and the layout branch below both act
        // on the same value.
        val open = model.open
        // Only the single-column layout has a list to go back to.
        backHandler(!wide && open != null) { model.select(null) }
        if (wide) {
            // The list pane passes startInList = false, so an empty library shows a blank pane
            // there. EmptyStart then appears only once, in the detail pane beside it.
            Row(Modifier.fillMaxSize()) {
                // Fixed width, on the surface tone.
                Box(Modifier.width(320.dp).fillMaxHeight().background(c.surface)) { Manuscripts(model, false) }
                VerticalDivider(color = c.line)
                // The weight gives the detail pane all the width the 320dp list and the divider
                // leave. On a 1000dp screen that is roughly 679dp.
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    if (open != null) ProjectScreen(model, open, false)
                    else EmptyStart(model)
                }
            }
        } else if (open != null) {
            ProjectScreen(model, open, true)
        } else {
            // startInList = true lets an empty library show EmptyStart here, because in this
            // layout no other pane would show it.
            Manuscripts(model, startInList = true)
        }
    }

    // The dialogs come after the layout box, so they appear over either layout. Closing settings
    // only clears the model flag.
    if (model.showsSettings) SettingsDialog(model) { model.showsSettings = false }
    // Cancel and confirm both close the dialog and empty pasteDraft. On confirm, the text reaches
    // newFromLetter through the callback argument, not through pasteDraft, so clearing the draft
    // first loses nothing.
    if (model.pastingNew) PasteLetterDialog(
        t("newFromLetter"),
        model.pasteDraft,
        { model.pastingNew = false; model.pasteDraft = "" },
        { model.pastingNew = false; model.pasteDraft = ""; model.newFromLetter(it) },
    )

    // The notice is drawn last and is reached only when updates.blocks is false.
    AppUpdateNotice(updates, model.updateTexts)
}

/** Top bar shared by the screens: navigation on the left, title, actions on the right. */
@Composable
fun TopBar(
    title: String,
    leading: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
    titleFromContent: Boolean = false,
) {
    val c = LocalColors.current
    // A title built from content takes the content style.
    val titleStyle = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
        .let { if (titleFromContent) it.ofContent() else it }
    // The weight on the title takes all the space between leading and trailing, which pushes
    // trailing to the right edge. Long titles are cut to one line with an ellipsis, and the row is
    // at least 52dp tall.
    Column {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            Text(
                title,
                Modifier.weight(1f).padding(horizontal = 8.dp).semantics { heading() },
                color = c.ink,
                style = titleStyle,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            trailing()
        }
        HorizontalDivider(color = c.line)
    }
}

/** The discreet add entry: one menu that groups the ways to start a project. */
@Composable
fun AddMenu(model: RespondModel) {
    // The open flag is remembered per AddMenu call site, so each instance opens and closes on its
    // own.
    var expanded by remember { mutableStateOf(false) }
    val c = LocalColors.current
    Box(contentAlignment = Alignment.TopStart) {
        // The description is looked up in the composable scope and captured by the semantics block
        // below.
        val addDescription = t("newManuscript")
        IconButton(
            { expanded = true },
            Modifier.testTag("ui.add").semantics { contentDescription = addDescription },
        ) { Icon(RespondIcons.Plus, null, tint = c.accent) }
        // Every item closes the menu before it acts. The letter item does not create a project: it
        // only sets pastingNew, and AppContent turns that into PasteLetterDialog.
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(t("newFromLetter")) },
                onClick = { expanded = false; model.pastingNew = true },
                leadingIcon = {},
            )
            DropdownMenuItem(
                text = { Text(t("newFromDocument")) },
                onClick = { expanded = false; model.newFromDocument() },
                leadingIcon = {},
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(t("openSample")) },
                onClick = { expanded = false; model.openSample() },
                leadingIcon = {},
            )
        }
    }

}

/** The starting point: the manuscripts list. */
@Composable
fun Manuscripts(model: RespondModel, startInList: Boolean) {
    val c = LocalColors.current
    // collectAsState makes the list recompose each time library.projects emits a new value.
    val projects by model.library.projects.collectAsState()
    // The project waiting for delete confirmation. While this is null, no dialog is shown.
    val deletingState = remember { mutableStateOf<Project?>(null) }
    var deleting by deletingState
    // The id of the row whose long-press menu is open. There is a single value, so at most one row
    // menu is open at a time.
    val menuFor = remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        TopBar(
            t("manuscripts"),
            leading = {
                val settingsDescription = t("settings")
                IconButton(
                    { model.showsSettings = true },
                    Modifier.testTag("ui.settings").semantics { contentDescription = settingsDescription },
                ) { Icon(RespondIcons.Gear, null, tint = c.accent) }
            },
            trailing = {
                AddMenu(model)
            },
        )

        // The empty-library cases: the list screen shows EmptyStart, while the list pane in the
        // wide layout shows only a spacer.
        when {
            projects.isEmpty() && startInList -> EmptyStart(model)
            projects.isEmpty() -> Spacer(Modifier.fillMaxSize())
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Keying by id keeps each row's state with its project when the list changes. The
                // keys must be unique, because LazyColumn rejects duplicate keys.
                val row = ManuscriptItem(projects, model, c, menuFor, deletingState)
                itemsIndexed(projects, key = { _, p -> p.id }) { i, _ -> row(this, i) }
            }
        }
    }

    // Confirming clears deleting before calling model.delete by id, so the dialog goes away
    // whatever the delete does.
    deleting?.let { doomed ->
        ConfirmDialog(
            t("deleteConfirm"),
            t("delete"),
            onDismiss = { deleting = null },
            onConfirm = { deleting = null; model.delete(doomed.id) },
        )
    }
}

/** Empty state: the ways to start a project, and the sample. */
@Composable
fun EmptyStart(model: RespondModel) {
    val c = LocalColors.current
    // Vertical scrolling keeps the buttons reachable when the screen is short.
    Box(Modifier.fillMaxSize().background(c.ground).verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        // The column is capped at 560dp and otherwise fills the width. On a 400dp screen it spans
        // the full 400dp, less 28dp padding on each side. On a 1000dp pane it stays 560dp wide and
        // centred.
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Icon(RespondIcons.Checklist, null, Modifier.size(40.dp), c.mark)
            Text(
                t("emptyTitle"),
                Modifier.semantics { heading() },
                color = c.ink,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                t("emptyBody"),
                color = c.ink2,
                style = MaterialTheme.typography.bodyLarge,
            )

            Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Like the add menu, this only raises pastingNew. The dialog and project creation
                // are handled in AppContent.
                PrimaryButton({ model.pastingNew = true }, Modifier.fillMaxWidth().testTag("ui.start.letter")) {
                    Text(t("newFromLetter"))
                }
                QuietButton({ model.newFromDocument() }, Modifier.fillMaxWidth().testTag("ui.start.document")) {
                    Text(t("newFromDocument"))
                }
                TextButton({ model.openSample() }, Modifier.fillMaxWidth().testTag("ui.start.sample")) {
                    Text(t("openSample"), color = c.accent)
                }
            }

            // small = true shows the label in bodySmall with the secondary ink colour.
            ShareSwitch(model, Modifier.widthIn(max = 420.dp).testTag("ui.start.share"), small = true)
        }
    }
}

/** The usage-sharing switch with its label. */
@Composable
fun ShareSwitch(model: RespondModel, modifier: Modifier = Modifier, small: Boolean = false) {
    val c = LocalColors.current
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            t("shareUsage"),
            Modifier.weight(1f),
            color = if (small) c.ink2 else c.ink,
            style = if (small) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyLarge,
        )
        // The switch shows only model.shareUsage and holds no state of its own. A toggle shows up
        // only if changeShareUsage updates that value.
        Switch(
            model.shareUsage,
            onCheckedChange = model::changeShareUsage,
            colors = SwitchDefaults.colors(checkedThumbColor = c.onAccent, checkedTrackColor = c.accent),
        )
    }
}

// One-line confirmation for destructive actions.
@Composable
fun ConfirmDialog(text: String, action: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val c = LocalColors.current
    // Tapping outside or pressing back calls onDismiss, the same as Cancel. Only the action button
    // runs onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(action, color = c.danger) } },
        dismissButton = { TextButton(onDismiss) { Text(t("cancel"), color = c.accent) } },
        text = { Text(text) },
    )
}
